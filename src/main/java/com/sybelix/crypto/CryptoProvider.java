package com.sybelix.crypto;

public class CryptoProvider extends CryptoEngine {
}
