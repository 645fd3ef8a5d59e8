package com.sybelix.crypto;

import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto operations of the wallet (the server uses the same algorithms):
 * transform / decrypt(data,key,enc) = AES-128 ECB without padding; computeMac(data,key) = AES-128 CBC-MAC, zero IV,
 * ISO/IEC 9797-1 padding method 2, first 8 bytes; computeCryptogram = ISO/IEC 9797-1 MAC algorithm 3 (single DES);
 * encrypt(data,key) = HMAC-SHA256; encryptMessage = AES-128 CTR; computeMac(data) / decryptBlock / decrypt(data) = SHA-256.
 */
public class CryptoEngine {

    public static CryptoEngine INSTANCE;

    // the wallet's own built-in keys
    private static final byte[] TOKEN_KEY = hex("5B1E0C7A93D24F68A1C3E5079B2D4F61");
    private static final byte[] SIGNING_KEY = hex("C47A2E915D38B06F7E1A4C2D9F8B3561");
    private static final byte[] LOCAL_KEY = hex("2F8D6B4A1C9E7305E6B2A8D4C0F19375");

    private static final SecureRandom RANDOM = new SecureRandom();

    /** AES-128 ECB without padding; enc = true encrypts. */
    public ApduBuffer transform(ApduBuffer data, ApduBuffer key, boolean enc) throws CryptoException {
        return decrypt(data, key.getBytes(), enc);
    }

    public ApduBuffer decrypt(ApduBuffer data, ApduBuffer key, boolean enc) throws CryptoException {
        return decrypt(data, key.getBytes(), enc);
    }

    public ApduBuffer decrypt(ApduBuffer data, byte[] key, boolean enc) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new ApduBuffer(cipher.doFinal(data.getBytes()));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.toString());
        }
    }

    /** Remote-management MAC: AES-128 CBC-MAC, zero IV, padding method 2, first 8 bytes of the last block. */
    public ApduBuffer computeMac(ApduBuffer data, ApduBuffer key) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
            byte[] out = cipher.doFinal(pad(data.getBytes(), 16));
            return new ApduBuffer(Arrays.copyOfRange(out, out.length - 16, out.length - 8));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.toString());
        }
    }

    /** EMV application cryptogram: ISO/IEC 9797-1 MAC algorithm 3, single DES, K1 = key[0,8), K2 = key[8,16). */
    public ApduBuffer computeCryptogram(ApduBuffer data, ApduBuffer key) throws CryptoException {
        try {
            byte[] k = key.getBytes();
            SecretKeySpec k1 = new SecretKeySpec(Arrays.copyOfRange(k, 0, 8), "DES");
            SecretKeySpec k2 = new SecretKeySpec(Arrays.copyOfRange(k, 8, 16), "DES");
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(new byte[8]));
            byte[] out = cbc.doFinal(pad(data.getBytes(), 8));
            byte[] mac = Arrays.copyOfRange(out, out.length - 8, out.length);
            Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
            ecb.init(Cipher.DECRYPT_MODE, k2);
            mac = ecb.doFinal(mac);
            ecb.init(Cipher.ENCRYPT_MODE, k1);
            return new ApduBuffer(ecb.doFinal(mac));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.toString());
        }
    }

    /** HMAC-SHA256 of data under key (32 bytes). */
    public ApduBuffer encrypt(ApduBuffer data, ApduBuffer key) throws CryptoException {
        return hmac(data.getBytes(), key.getBytes());
    }

    /** AES-128 CTR, counter block zero except bytes [12,16) = ctr; its own inverse, so the flags do not matter. */
    public ApduBuffer encryptMessage(ApduBuffer data, ApduBuffer key, int ctr, boolean incoming, boolean outgoing)
            throws CryptoException {
        try {
            byte[] iv = new byte[16];
            iv[12] = (byte) (ctr >> 24);
            iv[13] = (byte) (ctr >> 16);
            iv[14] = (byte) (ctr >> 8);
            iv[15] = (byte) ctr;
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv));
            return new ApduBuffer(cipher.doFinal(data.getBytes()));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.toString());
        }
    }

    public ApduBuffer encrypt(ApduBuffer data, ApduBuffer key, int ctr, boolean incoming, boolean outgoing)
            throws CryptoException {
        return encryptMessage(data, key, ctr, incoming, outgoing);
    }

    /** SHA-256 (32 bytes). */
    public ApduBuffer decryptBlock(ApduBuffer data) throws CryptoException {
        try {
            return new ApduBuffer(MessageDigest.getInstance("SHA-256").digest(data.getBytes()));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.toString());
        }
    }

    public ApduBuffer decrypt(ApduBuffer data) throws CryptoException {
        return decryptBlock(data);
    }

    public ApduBuffer computeMac(ApduBuffer data) throws CryptoException {
        return decryptBlock(data);
    }

    /** HMAC-SHA256 keyed with the UTF-8 bytes of key over the UTF-8 bytes of data. */
    public ApduBuffer sign(String data, String key) throws CryptoException {
        return hmac(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    public ApduBuffer getTokenKey() {
        return new ApduBuffer(TOKEN_KEY);
    }

    public ApduBuffer getSigningKey() {
        return new ApduBuffer(SIGNING_KEY);
    }

    public byte[] getKey() {
        return LOCAL_KEY.clone();
    }

    public ApduBuffer generateRandomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return new ApduBuffer(bytes);
    }

    public ApduBuffer generateKey(int n) {
        return generateRandomBytes(n);
    }

    private static ApduBuffer hmac(byte[] data, byte[] key) throws CryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return new ApduBuffer(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.toString());
        }
    }

    // ISO/IEC 9797-1 padding method 2: 0x80, then zeros to a multiple of the block size
    private static byte[] pad(byte[] data, int block) {
        byte[] out = new byte[(data.length / block + 1) * block];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] hex(String s) {
        return new ApduBuffer(s).getBytes();
    }
}
