/*
 * Image view that mirrors the smart-zoom paragraph as a translucent red box over its image. It
 * receives rectangles in the source's coordinates through the SmartZoomListener callback, scales
 * them by ratios set in setScaleRatio, and redraws. setScaleRatio should run first: before it, the
 * ratios are 0, so every rectangle collapses to the origin and the paint still has its default
 * colour.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class MirrorImageView extends ImageView implements ReaderHandler.SmartZoomListener {

    private float[] mRectToHighlight;
    private float mScaleRatioW;
    private float mScaleRatioH;
    private Paint mRectPaint = new Paint();

    public MirrorImageView(Context context) {
        super(context);
    }

    public MirrorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRectToHighlight != null) {
            canvas.drawRect(mRectToHighlight[0], mRectToHighlight[1], mRectToHighlight[2], mRectToHighlight[3], mRectPaint);
        }
    }

    /**
     * Scales x values by the width ratio and y values by the height ratio, e.g. [100, 200, 300,
     * 400] with ratios 0.5 and 0.25 gives [50, 50, 150, 100].
     */
    @Override
    public void onUpdateUiListener(float[] rect) {
        mRectToHighlight = new float[]{
                rect[0] * mScaleRatioW,
                rect[1] * mScaleRatioH,
                rect[2] * mScaleRatioW,
                rect[3] * mScaleRatioH};

        invalidate();
    }

    public void setScaleRatio(float scaleW, float scaleH) {
        mScaleRatioW = scaleW;
        mScaleRatioH = scaleH;
        // Alpha 64 keeps the image under the red box visible.
        mRectPaint.setARGB(64, 255, 0, 0);
    }

}
