/*
 * Checked exception, with no message, that assertNotCompromised throws.
 */
package security;

public final class ThreatDetectedException extends Exception {

	private static final long serialVersionUID = 1L;
}
