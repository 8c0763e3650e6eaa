package it.gear.mobilereplica.model;

/**
 * One hit of a search inside a PDF: its 1-based page, the line around it and, for a full-text hit, the index row.
 */
public class PDFSearchResult {

    private int pageNumber;
    private String lineSnippet;
    private FTS fts;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getLineSnippet() {
        return lineSnippet;
    }

    public void setLineSnippet(String lineSnippet) {
        this.lineSnippet = lineSnippet;
    }

    public FTS getFts() {
        return fts;
    }

    public void setFts(FTS fts) {
        this.fts = fts;
    }
}
