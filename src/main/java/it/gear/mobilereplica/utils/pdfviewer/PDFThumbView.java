/*
 * A frame whose only child is the thumbnail strip, laid out to fill it. open passes the document
 * and then the tap listener on to that strip, and setCurrentPage forwards the page number to it
 * without checking it.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.radaee.pdf.Document;

/**
 * Puts the reader's thumbnail strip (MRPDFThumbLayout) on screen and tells the listener which page was tapped.
 */
public class PDFThumbView extends FrameLayout {
    private final MRPDFThumbLayout mThumbs;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbs = new MRPDFThumbLayout(context);
        addView(mThumbs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The document reaches the strip before the listener is set, and a listener given by an
     * earlier call is replaced.
     */
    public void open(Document doc, MRPDFThumbLayout.ThumbListener listener) {
        mThumbs.vOpen(doc);
        mThumbs.setThumbListener(listener);
    }

    public void setCurrentPage(int pageno) {
        mThumbs.vSetCurrentPage(pageno);
    }
}
