/*
 * Abstract factory for raw Lists, with a public static field holding the active provider.
 */
package lists;

import java.util.List;

public abstract class ListProvider {

	public static ListProvider instance;

	public abstract List createList();
}
