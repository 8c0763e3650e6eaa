/*
 * Glide transformation that scales a cover by the smaller of its width and height ratios, so it
 * fits whole, and draws it centred on a transparent pooled bitmap of the requested size. The cache
 * key, equals and hashCode all depend on the image URL, so Glide reuses a transformed result only
 * for the same URL.
 */
package it.gear.mobilereplica.utils.glidetransformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Fits a cover whole into the card's space, centred, leaving the rest to the background.
 */
public class FillSpaceTransformation extends BitmapTransformation {
    private static final String ID = "it.gear.mobilereplica.FillSpaceTransformation";
    private final String mImageUrl;

    public FillSpaceTransformation(String imageUrl) {
        mImageUrl = imageUrl;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Example: a 200x300 source into 300x300 gives ratios 1.5 and 1.0, so the scale is 1.0 and
        // the cover is drawn 200x300 at a left offset of 50.
        float scale = Math.min((float) outWidth / toTransform.getWidth(), (float) outHeight / toTransform.getHeight());
        int w = Math.round(toTransform.getWidth() * scale), h = Math.round(toTransform.getHeight() * scale);
        Bitmap out = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        // A pooled bitmap may still hold old pixels; erasing to 0 makes the margins transparent.
        out.eraseColor(0);
        Canvas canvas = new Canvas(out);
        Bitmap scaled = Bitmap.createScaledBitmap(toTransform, Math.max(1, w), Math.max(1, h), true);
        canvas.drawBitmap(scaled, (outWidth - w) / 2f, (outHeight - h) / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((ID + mImageUrl).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf lets two instances with a null URL compare equal, matching hashCode,
        // which also turns a null URL into the text "null".
        return o instanceof FillSpaceTransformation && String.valueOf(mImageUrl).equals(String.valueOf(((FillSpaceTransformation) o).mImageUrl));
    }

    @Override
    public int hashCode() {
        return (ID + mImageUrl).hashCode();
    }
}
