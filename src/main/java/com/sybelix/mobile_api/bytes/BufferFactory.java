package com.sybelix.mobile_api.bytes;

public abstract class BufferFactory {

  public static BufferFactory instance;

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
}
