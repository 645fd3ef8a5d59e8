/*
 * Checked exception with no members of its own, so it carries no message.
 */
package kernel;

public final class KernelException extends Exception
{

}
