package com.sybelix.mobile_api.bytes;

import java.util.Arrays;

/** The byte buffer used throughout: a backing array plus a length; hex output is upper case. */
public class ApduBuffer {

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  protected byte[] data;
  protected int length;

  /** Hex-decodes the string. */
  public ApduBuffer(String hex) {
    length = hex.length() / 2;
    data = new byte[length];
    for (int i = 0; i < length; i++) {
      data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
  }

  /** Copies the array. */
  public ApduBuffer(byte[] content) {
    this(content, content.length);
  }

  /** Copies the first n bytes of the array. */
  public ApduBuffer(byte[] content, int n) {
    data = Arrays.copyOf(content, n);
    length = n;
  }

  /** n zero bytes. */
  public ApduBuffer(int n) {
    data = new byte[n];
    length = n;
  }

  public int getLength() {
    return length;
  }

  /** Exactly getLength() bytes (the backing array itself). */
  public byte[] getBytes() {
    if (data.length != length) {
      data = Arrays.copyOf(data, length);
    }
    return data;
  }

  public byte getByte(int index) {
    return data[index];
  }

  public void setByte(int index, byte value) {
    data[index] = value;
  }

  /** Big-endian write of two bytes. */
  public void setShort(int offset, short value) {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }

  public String getHexString() {
    char[] out = new char[length * 2];
    for (int i = 0; i < length; i++) {
      out[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
      out[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
    }
    return new String(out);
  }

  /** The bytes as text. */
  public String getString() {
    return new String(data, 0, length);
  }

  /** New independent buffer of bytes [from, to). */
  public ApduBuffer copyOfRange(int from, int to) {
    return new ApduBuffer(Arrays.copyOfRange(data, from, to));
  }

  @Override
  public ApduBuffer clone() {
    return new ApduBuffer(data, length);
  }

  /** Grows in place by a copy of the other buffer's bytes; returns this. */
  public ApduBuffer append(ApduBuffer other) {
    int n = other.length;
    ensureCapacity(length + n);
    System.arraycopy(other.data, 0, data, length, n);
    length += n;
    return this;
  }

  /** Copies src[srcOff, srcOff+len) into this buffer at dstOff, growing it if needed. */
  public void copyBytes(ApduBuffer src, int srcOff, int dstOff, int len) {
    if (dstOff + len > length) {
      ensureCapacity(dstOff + len);
      length = dstOff + len;
    }
    System.arraycopy(src.data, srcOff, data, dstOff, len);
  }

  /** Zero-fills in place. */
  public void clear() {
    Arrays.fill(data, (byte) 0);
  }

  public boolean isEqual(ApduBuffer other) {
    return other != null && Arrays.equals(getBytes(), other.getBytes());
  }

  /** New buffer this AND other (length of this). */
  public ApduBuffer bitWiseAnd(ApduBuffer other) {
    ApduBuffer result = clone();
    for (int i = 0; i < length; i++) {
      result.data[i] &= other.data[i];
    }
    return result;
  }

  /** New buffer this XOR other (length of this). */
  public ApduBuffer makeXor(ApduBuffer other) {
    ApduBuffer result = clone();
    for (int i = 0; i < length; i++) {
      result.data[i] ^= other.data[i];
    }
    return result;
  }

  /** Same as getHexString(). */
  @Override
  public String toString() {
    return getHexString();
  }

  private void ensureCapacity(int size) {
    if (data.length < size) {
      data = Arrays.copyOf(data, Math.max(size, 2 * data.length));
    }
  }
}
