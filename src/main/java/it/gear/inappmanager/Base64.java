package it.gear.inappmanager;

/**
 * Base64 in the standard alphabet, on one line, as the purchase receipts and the server calls carry it.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
