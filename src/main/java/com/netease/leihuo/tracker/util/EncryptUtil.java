/*
 * Encrypts a string with AES in CBC mode and returns the ciphertext as uppercase hex. The key and
 * IV come from the native methods, which need the library loaded by the static block. aesEncrypt
 * zero-fills the input to whole blocks, encrypts it and passes the bytes to byte2hex.
 */
package com.netease.leihuo.tracker.util;

import androidx.annotation.Keep;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Keep
public class EncryptUtil {

    private static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding";

    static {
        try {
            System.loadLibrary("tracker");
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public static String aesEncrypt(String src) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            int blockSize = cipher.getBlockSize();

            byte[] dataBytes = src.getBytes("UTF-8");
            int plaintextLength = dataBytes.length;
            // NoPadding accepts only whole blocks, so the length is rounded up and the added bytes
            // stay zero: 20 bytes with a 16-byte block gives 20 + (16 - 4) = 32.
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }

            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

            // The key must be 16, 24 or 32 bytes and the IV 16, or init throws and the method
            // returns an empty string.
            SecretKeySpec keyspec = new SecretKeySpec(getAesKey().getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(getIv().getBytes());

            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivSpec);

            byte[] encrypted = cipher.doFinal(plaintext);

            return byte2hex(encrypted);
        } catch (Exception e) {
        }
        return "";
    }

    @Keep
    public static native String getAesKey();

    @Keep
    public static native String getIv();

    private static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        String tmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking maps a negative byte into 0..255, so -5 becomes fb; a single digit gets a
            // leading zero, so 10 gives 0A.
            tmp = (Integer.toHexString(b[n] & 0xff));
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }
}
