/*
 * Mutable holder of what one page of one PDF carries and of what the lists need to show it, with
 * no logic beyond getters and setters. The bookmark, note and video each keep their own long date.
 * The issue reference and the thumbnail bytes are stored as given by their setters.
 */
package it.gear.mobilereplica.model;

/**
 * The bookmark, note and video of one page of one PDF, with what the lists show of it.
 */
public class PageAttachments {

    /**
     * Numeric fields start at 0, the bookmark flag starts false and object fields start null until
     * a setter runs; a zero date is therefore indistinguishable from an unset one.
     */
    private int pageNum;
    private String note;
    private boolean bookmarked;
    /**
     * An int code whose values are set and read elsewhere; this class does not check its range.
     */
    private int videoState;
    private String pdfName;
    private String pdfTitle;
    private long bookmarkDate;
    private long noteDate;
    private long videoDate;
    private Issue issue;
    /**
     * The setter keeps the caller's array itself, so later changes to that array show up here.
     */
    private byte[] thumbnail;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public int getVideoState() {
        return videoState;
    }

    public void setVideoState(int videoState) {
        this.videoState = videoState;
    }

    public String getPdfName() {
        return pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public String getPdfTitle() {
        return pdfTitle;
    }

    public void setPdfTitle(String pdfTitle) {
        this.pdfTitle = pdfTitle;
    }

    public long getBookmarkDate() {
        return bookmarkDate;
    }

    public void setBookmarkDate(long bookmarkDate) {
        this.bookmarkDate = bookmarkDate;
    }

    public long getNoteDate() {
        return noteDate;
    }

    public void setNoteDate(long noteDate) {
        this.noteDate = noteDate;
    }

    public long getVideoDate() {
        return videoDate;
    }

    public void setVideoDate(long videoDate) {
        this.videoDate = videoDate;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }
}
