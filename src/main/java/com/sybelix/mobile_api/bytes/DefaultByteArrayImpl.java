package com.sybelix.mobile_api.bytes;

public class DefaultByteArrayImpl extends ApduBuffer {

  public DefaultByteArrayImpl(String hex) {
    super(hex);
  }

  public DefaultByteArrayImpl(byte[] content) {
    super(content);
  }
}
