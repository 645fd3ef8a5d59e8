/*
 * Declares conversions between hex strings, text, integers and ApduBuffer values, with a
 * HexBytesCodec as the default implementation in static fields. Subclasses implement only the
 * abstract methods. Each final alias below forwards to one abstract method, so that method alone
 * sets the alias's behaviour.
 */
package com.sybelix.mobile_api.bytes;

public abstract class BufferFactory {

  /**
   * Created when this class is first initialized, which also loads HexBytesCodec.
   */
  public static BufferFactory instance = new HexBytesCodec();
  /**
   * Both fields copy instance once, at initialization; assigning a new object to any one of the
   * three fields later leaves the other two unchanged.
   */
  public static BufferFactory INSTANCE = instance, factory = instance;

  public abstract int parseHex(String sourceHex);

  public abstract ApduBuffer fromHex(String hexData);

  public abstract ApduBuffer fromText(String textData);

  public abstract String toText(ApduBuffer buffer);

  public abstract String toBase64(String hexData);

  public abstract String padLeft(String value, int capacity);

  public abstract ApduBuffer wrap(byte[] content, int limit);

  public abstract ApduBuffer fromInt(int value);

  public abstract ApduBuffer fromShort(int value);

  public abstract String toHex(int value);

  public abstract String toHex4(int value);

  public abstract ApduBuffer copy(ApduBuffer buffer);

  // Other names the callers use for the methods above.
  public final ApduBuffer fromHexString(String hexData) { return fromHex(hexData); }
  public final ApduBuffer fromString(String textData) { return fromText(textData); }
  public final ApduBuffer toBuffer(String textData) { return fromText(textData); }
  public final String toUtf8(ApduBuffer buffer) { return toText(buffer); }
  public final ApduBuffer fromBytes(byte[] content, int limit) { return wrap(content, limit); }
  public final ApduBuffer create(int value) { return fromInt(value); }
  public final ApduBuffer fromWord(int value) { return fromShort(value); }
  public final ApduBuffer fromStatusWord(int value) { return fromShort(value); }
  public final String tagHex(int value) { return toHex(value); }
  public final int hexToInt(String sourceHex) { return parseHex(sourceHex); }
  public final ApduBuffer copyOf(ApduBuffer buffer) { return copy(buffer); }
}
