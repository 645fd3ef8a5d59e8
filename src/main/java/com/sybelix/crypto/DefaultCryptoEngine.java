package com.sybelix.crypto;

public class DefaultCryptoEngine extends CryptoEngine {
}
