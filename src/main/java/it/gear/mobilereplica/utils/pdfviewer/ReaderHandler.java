package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.ImageView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.util.Locale;

/**
 * The reader's ways of moving through a page besides touch: the TV remote's keys (zoom, pan, back), the
 * column ("smart") zoom that fits a block of text to the screen and follows it, and reading a paragraph aloud.
 * Rects named m*Rect are in view pixels; the blocks they come from are kept in PDF units.
 */
public final class ReaderHandler {

    public interface SmartZoomListener {
        void onUpdateUiListener(float[] rect);
    }

    public interface OnTextToSpeechStoppedListener {
        void OnTextToSpeechStopped();
    }

    static boolean mSmartZoomModeActive;
    static boolean mRightLeftZoomTV;
    static boolean mTextToSpeechActive;
    static float mFlingX;
    static float mFlingY;
    static float[] mParaRect;
    static float[] mSecondParaRect;
    static float[] mTtsParaRect;
    static final Paint mHighlightPaint = paint(0x300000FF);
    static final Paint mTextToSpeechPaint = paint(0x40FFEB3B);

    private static SmartZoomListener sSmartZoomListener;
    /** The block being shown or read: [left, bottom, right, top] in PDF units, and its page. */
    private static float[] sBlock;
    private static int sBlockPage = -1;
    private static TextToSpeech sTts;

    private ReaderHandler() {
    }

    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    public static void setSmartZoomListener(SmartZoomListener listener) {
        sSmartZoomListener = listener;
    }

    // region TV keys

    /** D-pad up/down: one zoom step in or out around the middle of the view. */
    static boolean startZoom(boolean zoomIn, MRPDFLayoutView view, PDFLayout layout, Document doc) {
        if (layout == null) return false;
        float zoom = layout.vGetZoom() + (zoomIn ? 1 : -1) * Math.abs(Global.zoomStep);
        int cx = layout.vGetWidth() / 2, cy = layout.vGetHeight() / 2;
        layout.vZoomSet(cx, cy, layout.vGetPos(cx, cy), Math.max(1, zoom));
        mRightLeftZoomTV = layout.vGetScale() > layout.vGetMinScale();
        layout.vMoveEnd();
        view.invalidate();
        return true;
    }

    /** D-pad left/right: pans half a view inside a zoomed page, and turns the page at its edge or when not zoomed. */
    static boolean handleRightLeftNavigationNew(boolean right, MRPDFLayoutView view, PDFLayout layout) {
        if (layout == null) return false;
        int page = view.PDFGetCurrPage();
        if (layout.vGetScale() > layout.vGetMinScale()) {
            int before = layout.vGetX();
            mRightLeftZoomTV = true;
            layout.vSetX(before + (right ? 1 : -1) * layout.vGetWidth() / 2);
            mRightLeftZoomTV = false;
            if (layout.vGetX() != before) {
                view.invalidate();
                return true;
            }
            view.resetScale();
        }
        view.PDFGotoPage(Math.min(view.PDFGetDoc().GetPageCount() - 1, Math.max(0, page + (right ? 1 : -1))));
        return true;
    }

    /** Back while zoomed or in column zoom returns to the whole page; otherwise it is not taken here. */
    static boolean handleBack(MRPDFLayoutView view, PDFLayout layout) {
        if (layout == null || (!mSmartZoomModeActive && layout.vGetScale() <= layout.vGetMinScale())) return false;
        exitSmartMode();
        if (sSmartZoomListener instanceof View) ((View) sSmartZoomListener).setVisibility(View.GONE);
        view.resetScale();
        return true;
    }

    // endregion

    // region Column zoom

    /**
     * Finds the block of text (the lines that stand above each other around the point) and zooms so that its
     * width fills the view. False when there is no text there.
     */
    static boolean startSmartZoom(int mode, MRPDFLayoutView view, PDFLayout layout, PDFLayout.PDFPos pos) {
        float[] block = findBlock(view.PDFGetDoc(), pos.pageno, pos.x, pos.y);
        if (block == null) return false;
        VPage vpage = layout.vGetPage(pos.pageno);
        float blockWidth = (block[2] - block[0]) * layout.vGetScale();
        float zoom = layout.vGetZoom() * layout.vGetWidth() / Math.max(1, blockWidth);
        PDFLayout.PDFPos corner = new PDFLayout.PDFPos();
        corner.pageno = pos.pageno;
        corner.x = block[0];
        corner.y = Math.min(block[3], pos.y + (vpage.GetVY(0) - vpage.GetVY(vpage.GetHeight())) / 4);
        layout.vZoomSet(0, 0, corner, zoom);
        sBlock = block;
        sBlockPage = pos.pageno;
        mSmartZoomModeActive = true;
        showMirror(view.PDFGetDoc(), pos.pageno);
        updateSmartListener(view.PDFGetDoc(), layout);
        return true;
    }

    /** The mirror shows the whole page, small, with the block that the zoom fits marked on it. */
    private static void showMirror(Document doc, int pageno) {
        if (!(sSmartZoomListener instanceof MirrorImageView)) return;
        MirrorImageView mirror = (MirrorImageView) sSmartZoomListener;
        float scale = Math.min(mirror.getLayoutParams().width / doc.GetPageWidth(pageno), mirror.getLayoutParams().height / doc.GetPageHeight(pageno));
        int w = Math.max(1, (int) (doc.GetPageWidth(pageno) * scale)), h = Math.max(1, (int) (doc.GetPageHeight(pageno) * scale));
        int[] pixels = doc.RenderPage(pageno, w, h);
        if (pixels != null) mirror.setImageBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
        mirror.setScaleType(ImageView.ScaleType.MATRIX);
        mirror.setScaleRatio(scale, scale);
        mirror.setVisibility(View.VISIBLE);
    }

    static void exitSmartMode() {
        mSmartZoomModeActive = false;
        mRightLeftZoomTV = false;
        mParaRect = null;
        if (!mTextToSpeechActive) {
            sBlock = null;
            sBlockPage = -1;
        }
    }

    /** Recomputes the highlighted block in view pixels and tells the mirror where it is on the page. */
    static void updateSmartListener(Document doc, PDFLayout layout) {
        if (!mSmartZoomModeActive || sBlock == null) return;
        mParaRect = toView(layout, sBlockPage, sBlock);
        if (sSmartZoomListener != null) {
            float pageHeight = doc.GetPageHeight(sBlockPage);
            sSmartZoomListener.onUpdateUiListener(new float[]{sBlock[0], pageHeight - sBlock[3], sBlock[2], pageHeight - sBlock[1]});
        }
    }

    /** A fling in column zoom goes to the next block below (upward fling) or the one above. */
    static void handleSmartZoomFling(Context context, Document doc, PDFLayout layout, float fromX, float fromY, float x, float y, float vy) {
        if (sBlock == null) return;
        boolean forward = vy < 0;
        float nextY = forward ? sBlock[1] - 4 : sBlock[3] + 4;
        float[] next = null;
        for (float step = 0; next == null && step < doc.GetPageHeight(sBlockPage); step += 8) {
            float probe = forward ? nextY - step : nextY + step;
            if (probe < 0 || probe > doc.GetPageHeight(sBlockPage)) break;
            next = findBlock(doc, sBlockPage, (sBlock[0] + sBlock[2]) / 2, probe);
        }
        if (next == null) return;
        sBlock = next;
        PDFLayout.PDFPos corner = new PDFLayout.PDFPos();
        corner.pageno = sBlockPage;
        corner.x = next[0];
        corner.y = next[3];
        layout.vSetPos(0, 0, corner);
        updateSmartListener(doc, layout);
    }

    /** Puts the read-aloud and column highlights back on the block after the layout moved. */
    static void reAdjustAfterZoom(PDFLayout layout, int pageno, int mode) {
        if (sBlock == null || layout == null) return;
        float[] rect = toView(layout, sBlockPage, sBlock);
        if (mTextToSpeechActive) mTtsParaRect = rect;
        if (mSmartZoomModeActive) mParaRect = rect;
    }

    private static float[] toView(PDFLayout layout, int pageno, float[] pdf) {
        VPage p = layout.vGetPage(pageno);
        return new float[]{p.GetVX(pdf[0]) - layout.vGetX(), p.GetVY(pdf[3]) - layout.vGetY(),
                p.GetVX(pdf[2]) - layout.vGetX(), p.GetVY(pdf[1]) - layout.vGetY()};
    }

    /**
     * The block of text at a point: the point's line, grown up and down by the lines that overlap it across
     * and stand at most a line apart. [left, bottom, right, top] in PDF units, or null.
     */
    private static float[] findBlock(Document doc, int pageno, float x, float y) {
        Page page = doc.GetPage(pageno);
        if (page == null) return null;
        page.ObjsStart();
        int at = page.ObjsGetCharIndex(x, y);
        if (at < 0) {
            page.Close();
            return null;
        }
        float[] block = lineRect(page, at);
        float lineHeight = Math.max(4, block[3] - block[1]);
        boolean grown = true;
        while (grown) {
            grown = false;
            float[] r = new float[4];
            for (int i = 0; i < page.ObjsGetCharCount(); i++) {
                page.ObjsGetCharRect(i, r);
                boolean across = r[2] > block[0] && r[0] < block[2];
                boolean near = r[3] >= block[1] - lineHeight * 1.5f && r[1] <= block[3] + lineHeight * 1.5f;
                boolean inside = r[1] >= block[1] && r[3] <= block[3] && r[0] >= block[0] && r[2] <= block[2];
                if (across && near && !inside && r[2] > r[0]) {
                    block[0] = Math.min(block[0], r[0]);
                    block[1] = Math.min(block[1], r[1]);
                    block[2] = Math.max(block[2], r[2]);
                    block[3] = Math.max(block[3], r[3]);
                    grown = true;
                }
            }
        }
        page.Close();
        return block;
    }

    private static float[] lineRect(Page page, int at) {
        int start = at, end = at;
        String text = page.ObjsGetString(0, page.ObjsGetCharCount());
        while (start > 0 && text.charAt(start - 1) != '\n') start--;
        while (end + 1 < text.length() && text.charAt(end + 1) != '\n') end++;
        float[] line = new float[4], r = new float[4];
        page.ObjsGetCharRect(start, line);
        for (int i = start + 1; i <= end; i++) {
            page.ObjsGetCharRect(i, r);
            line[0] = Math.min(line[0], r[0]);
            line[1] = Math.min(line[1], r[1]);
            line[2] = Math.max(line[2], r[2]);
            line[3] = Math.max(line[3], r[3]);
        }
        return line;
    }

    // endregion

    // region Reading aloud

    /** Reads aloud the block of text at pos in the language, highlighting it; cb hears when it ends. */
    static void startTextToSpeech(final PDFLayout layout, PDFLayout.PDFPos pos, Document doc, final String lang, Context context,
                                  int mode, final OnTextToSpeechStoppedListener cb) {
        stopTextToSpeech(null);
        float[] block = pos != null ? findBlock(doc, pos.pageno, pos.x, pos.y) : null;
        if (block == null) {
            if (cb != null) cb.OnTextToSpeechStopped();
            return;
        }
        sBlock = block;
        sBlockPage = pos.pageno;
        Page textPage = doc.GetPage(pos.pageno);
        final String text = blockText(textPage, block);
        textPage.Close();
        mTextToSpeechActive = true;
        mTtsParaRect = toView(layout, sBlockPage, block);
        mSecondParaRect = null;
        sTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS || sTts == null) {
                    stopTextToSpeech(cb);
                    return;
                }
                if (lang != null && !lang.isEmpty()) sTts.setLanguage(new Locale(lang));
                sTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        stopTextToSpeech(cb);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        stopTextToSpeech(cb);
                    }
                });
                sTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "paragraph");
            }
        });
    }

    private static String blockText(Page page, float[] block) {
        page.ObjsStart();
        StringBuilder text = new StringBuilder();
        float[] r = new float[4];
        for (int i = 0; i < page.ObjsGetCharCount(); i++) {
            page.ObjsGetCharRect(i, r);
            if (r[0] >= block[0] - 1 && r[2] <= block[2] + 1 && r[1] >= block[1] - 1 && r[3] <= block[3] + 1) {
                text.append(page.ObjsGetString(i, i + 1));
            }
        }
        return text.toString().replace('\n', ' ');
    }

    /** Stops reading aloud; the listener, when given, hears it. */
    public static void stopTextToSpeech(OnTextToSpeechStoppedListener cb) {
        boolean wasActive = mTextToSpeechActive;
        mTextToSpeechActive = false;
        mTtsParaRect = null;
        mSecondParaRect = null;
        if (sTts != null) {
            sTts.stop();
            sTts.shutdown();
            sTts = null;
        }
        if (!mSmartZoomModeActive) {
            sBlock = null;
            sBlockPage = -1;
        }
        if (cb != null && wasActive) cb.OnTextToSpeechStopped();
    }

    // endregion

}
