/*
 * Abstract base whose only member is a public, writable static field meant to hold one shared
 * instance.
 */
package base;

public abstract class SingletonBase {

	public static SingletonBase instance;
}
