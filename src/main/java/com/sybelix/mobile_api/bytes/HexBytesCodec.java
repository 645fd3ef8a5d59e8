/*
 * Builds each ApduBuffer as a ByteBody from a hex string, bytes or an int. toHex and toHex4 reuse
 * padLeft to reach an even or four-digit width.
 */
package com.sybelix.mobile_api.bytes;

import java.nio.ByteBuffer;

public final class HexBytesCodec extends BufferFactory {

  protected static final char[] HEX_DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  @Override
  public final int parseHex(String value) {
    return Integer.parseInt(value, 16);
  }

  @Override
  public final ApduBuffer fromHex(String value) {
    return new ByteBody(value);
  }

  @Override
  public final ApduBuffer fromText(String value) {
    // String.getBytes with no charset uses the platform default, as does the String constructor in
    // toText.
    return new ByteBody(value.getBytes());
  }

  @Override
  public final String toText(ApduBuffer body) {
    return new String(body.getBytes());
  }

  // Encodes a hex string as Base64 by way of its bit string.
  @Override
  public final String toBase64(String source) {
    int index = 0;
    String result = "";
    String bin = "";
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    while (index < source.length()) {
      String sub = source.substring(index, index + 1);
      // Each hex digit becomes exactly four bits; a non-hex character makes parseInt throw
      // NumberFormatException.
      String binStr = "000000" + Integer.toBinaryString(Integer.parseInt(sub, 16));
      bin += binStr.substring(binStr.length() - 4);
      index++;
    }
    // Zero bits fill the last six-bit group, and the padding below brings the length to a multiple
    // of four: "4D" gives 010011 010000, then "TQ", then "TQ==".
    int count = bin.length() % 6;
    if (count != 0) {
      for (int i = 0; i < 6 - count; i++) {
        bin = bin + "0";
      }
    }
    int offset = 0;
    while (offset < bin.length()) {
      int digit = Integer.parseInt(bin.substring(offset, offset + 6), 2);
      result = result + alphabet.charAt(digit);
      offset += 6;
    }
    int remainder = result.length() % 4;
    String padding = "====";
    if (remainder != 0) {
      for (int i = 0; i < 4 - remainder; i++) {
        result = result + padding.charAt(i);
      }
    }
    return result;
  }

  @Override
  public final String padLeft(String value, int capacity) {
    String text = value.trim();
    StringBuilder buffer = new StringBuilder(capacity);
    // Text already at or beyond capacity is returned trimmed but not cut; padLeft("7", 3) gives
    // "007".
    for (int remaining = capacity - text.length(); remaining > 0; remaining--) {
      buffer.append('0');
    }
    buffer.append(text);
    return buffer.toString();
  }

  @Override
  public final ApduBuffer wrap(byte[] content, int limit) {
    return new ByteBody(content, limit);
  }

  @Override
  public final ApduBuffer fromInt(int value) {
    return new ByteBody(value);
  }

  @Override
  public final ApduBuffer fromShort(int value) {
    // ByteBuffer writes big-endian and the cast keeps only the low 16 bits, so 0x12345 yields
    // bytes 0x23 0x45.
    return new ByteBody(ByteBuffer.allocate(2).putShort((short) value).array(), 2);
  }

  @Override
  public final String toHex(int value) {
    String hex = Integer.toHexString(value);
    // Odd-length output gets one leading zero, so 0xABC gives "0ABC"; negative values already have
    // eight digits.
    if (hex.length() % 2 != 0) {
      hex = padLeft(hex, hex.length() + 1);
    }
    return hex.toUpperCase();
  }

  @Override
  public final String toHex4(int value) {
    // 5 becomes "0005", but values over 0xFFFF keep their longer width.
    return padLeft(toHex(value), 4).toUpperCase();
  }

  @Override
  public final ApduBuffer copy(ApduBuffer original) {
    return new ByteBody(original.getBytes());
  }
}
