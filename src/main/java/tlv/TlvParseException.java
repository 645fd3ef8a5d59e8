/*
 * Checked exception for malformed or truncated TLV data, thrown by TlvParser.
 */
package tlv;

public final class TlvParseException extends Exception {

	private static final long serialVersionUID = 1L;
}
