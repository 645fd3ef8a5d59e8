package com.sybelix.mobile_api.bytes;

public class ByteBody extends ApduBuffer {

  public ByteBody(String hex) {
    super(hex);
  }

  public ByteBody(byte[] content) {
    super(content);
  }

  public ByteBody(byte[] content, int n) {
    super(content, n);
  }

  public ByteBody(int n) {
    super(n);
  }
}
