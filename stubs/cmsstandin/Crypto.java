package cmsstandin;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The algorithm set of the wallet's CryptoEngine (tools/HELPERS.md), written again with javax.crypto so the
 * stand-in server is an independent check of the client.
 */
final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** AES-128 ECB, no padding (the client's transform / decrypt(data, key, enc)). */
    static byte[] ecb(byte[] data, byte[] key, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128 CBC-MAC, zero IV, ISO/IEC 9797-1 padding method 2, first 8 bytes of the last block. */
    static byte[] mac(byte[] data, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] out = c.doFinal(pad(data, 16));
            return Arrays.copyOfRange(out, out.length - 16, out.length - 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Session key: HMAC-SHA256 keyed with the mobile key over the 29-byte session code, first 16 bytes. */
    static byte[] sessionKey(byte[] sessionCode, byte[] mobileKey) {
        return Arrays.copyOf(hmac(sessionCode, mobileKey), 16);
    }

    static byte[] hmac(byte[] data, byte[] key) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128 CTR, counter block all zero except bytes [12,16) = ctr big-endian; its own inverse. */
    static byte[] ctr(byte[] data, byte[] key, int ctr) {
        try {
            byte[] iv = new byte[16];
            iv[12] = (byte) (ctr >> 24);
            iv[13] = (byte) (ctr >> 16);
            iv[14] = (byte) (ctr >> 8);
            iv[15] = (byte) ctr;
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** EMV application cryptogram: ISO/IEC 9797-1 MAC algorithm 3, single DES, K1 = key[0,8), K2 = key[8,16). */
    static byte[] cryptogram(byte[] data, byte[] key) {
        try {
            SecretKeySpec k1 = new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES");
            SecretKeySpec k2 = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(new byte[8]));
            byte[] out = cbc.doFinal(pad(data, 8));
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.DECRYPT_MODE, k2);
            byte[] h = des.doFinal(Arrays.copyOfRange(out, out.length - 8, out.length));
            des.init(Cipher.ENCRYPT_MODE, k1);
            return des.doFinal(h);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ISO/IEC 9797-1 padding method 2: always 0x80, then zeros to a multiple of the block size
    private static byte[] pad(byte[] data, int block) {
        byte[] out = new byte[(data.length / block + 1) * block];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = (byte) 0x80;
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
