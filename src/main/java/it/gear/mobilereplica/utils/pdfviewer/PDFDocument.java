/*
 * Document that can report fewer pages than it holds, so every caller of GetPageCount sees only
 * the first pages.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import com.radaee.pdf.Document;

public class PDFDocument extends Document {

    /**
     * Zero or a negative value means no limit.
     */
    private int pagesLimit = -1;

    public void setPagesLimit(int pagesLimit) {
        this.pagesLimit = pagesLimit;
    }

    @Override
    public int GetPageCount() {
        // A limit of 3 reports 3 pages; the limit is returned as set, even when it is above the
        // real count.
        if (pagesLimit <= 0)
            return super.GetPageCount();
        return pagesLimit;
    }

}
