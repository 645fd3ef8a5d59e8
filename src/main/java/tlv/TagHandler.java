/*
 * Callback that TlvParser calls once per record, with the tag, its length, the buffer and the
 * value offset; one overload takes one-byte tags and the other two-byte tags.
 */
package tlv;

public abstract class TagHandler {

	public abstract void parseTag(byte tag1, int length, byte[] bytes, int valuePosition) throws TlvParseException;

	public abstract void parseTag(short tag, int length, byte[] bytes, int valuePosition) throws TlvParseException;

}
