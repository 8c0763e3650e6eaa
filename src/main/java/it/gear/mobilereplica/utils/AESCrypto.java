/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding and a 16-byte all-zero IV,
 * and converts between bytes and uppercase hex. The String-key encrypt and the byte-key decrypt
 * copy keys shorter than 16 bytes into a zero-filled 16-byte array and use Base64, so encrypt(pw,
 * msg) pairs with decrypt(pw.getBytes(), result). decrypt(String, String) instead derives its key
 * through getRawKey and reads hex input. Keys of 16 bytes or more are passed unchanged.
 */
package it.gear.mobilereplica.utils;

import it.gear.inappmanager.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto {

    public static String encrypt(String pw, String msg)
            throws Exception {

        // Padding example: a 5-byte password fills pwb[0..4] and leaves bytes 5 to 15 at zero.
        byte[] pwb = new byte[16];

        // keys shorter than 16 bytes are zero padded
        if (pw.getBytes().length < 16) {
            byte[] pw1 = pw.getBytes();
            for (int i = 0; i < pw1.length; i++) {
                pwb[i] = pw1[i];
            }

        } else {
            pwb = pw.getBytes();
        }

        // getBytes() uses the platform default charset for both key and message, so both ends must
        // share it.
        return encrypt(pwb, msg.getBytes());
    }


    public static String encrypt(byte[] key, byte[] cleartext)
            throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        IvParameterSpec iv = new IvParameterSpec(new byte[16]);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encrypted = cipher.doFinal(cleartext);


        return Base64.encode(encrypted);
    }


    public static String decrypt(String pw, String encrypted) throws Exception {

        byte[] keyStart = pw.getBytes();
        // The key here comes from seeding SHA1PRNG with the password, not from padding, so this
        // overload does not pair with the String-key encrypt.
        byte[] key = getRawKey(keyStart);

        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(key, enc);

        return new String(result);
    }


    public static String decrypt(byte[] keyStart, String encrypted)
            throws Exception {

        byte[] keyStart1 = new byte[16];

        // keys shorter than 16 bytes are zero padded
        if (keyStart.length < 16) {
            byte[] pw1 = keyStart;
            for (int i = 0; i < pw1.length; i++) {
                keyStart1[i] = pw1[i];
            }

        } else {
            keyStart1 = keyStart;
        }

        byte[] enc = Base64.decode(encrypted);
        byte[] result = decrypt(keyStart1, enc);

        return new String(result);
    }


    /**
     * Seeds SHA1PRNG with the given bytes before KeyGenerator draws a 128-bit key from it.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted)
            throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        IvParameterSpec iv = new IvParameterSpec(new byte[16]);

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }


    private static final String HEX = "0123456789ABCDEF";

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Reads two characters per byte and drops a trailing odd character. For example, "0AFF" gives
     * two bytes, 0x0A and 0xFF, because valueOf("FF", 16) is 255 and byteValue() wraps it to -1.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }

    /**
     * A null array gives an empty string, and each byte gives exactly two characters.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift drops the sign extension: for b = -1, (b >> 4) & 0x0f is 15,
        // which gives "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
