/*
 * Stand-in for Genius Graphics' Blur (not served; the original is native code): a stack blur in pure Java over
 * the bitmap's pixels.
 */
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

public class Blur {
    /** Blurs the bitmap with the given radius; returns a new bitmap of the same size. */
    public static Bitmap onStackBlurClip(Bitmap original, int radius) {
        int w = original.getWidth(), h = original.getHeight();
        int[] pix = new int[w * h];
        original.getPixels(pix, 0, w, 0, 0, w, h);
        if (radius >= 1) {
            pass(pix, w, h, radius, true);
            pass(pix, w, h, radius, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    /** One direction of the stack blur: each pixel becomes a triangle-weighted mean of its 2r+1 neighbours. */
    private static void pass(int[] pix, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        int[] line = new int[len];
        long div = (long) (r + 1) * (r + 1);
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) line[i] = pix[horizontal ? l * w + i : i * w + l];
            for (int i = 0; i < len; i++) {
                long a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int c = line[Math.max(0, Math.min(len - 1, i + k))];
                    int weight = r + 1 - Math.abs(k);
                    a += (long) (c >>> 24) * weight;
                    red += (long) ((c >> 16) & 0xff) * weight;
                    g += (long) ((c >> 8) & 0xff) * weight;
                    b += (long) (c & 0xff) * weight;
                }
                pix[horizontal ? l * w + i : i * w + l] = (int) (a / div) << 24 | (int) (red / div) << 16 | (int) (g / div) << 8 | (int) (b / div);
            }
        }
    }
}
