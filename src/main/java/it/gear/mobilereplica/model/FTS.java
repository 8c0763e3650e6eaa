/*
 * Carries one full-text index hit between activities as a Parcelable, for example in the
 * RESULT_LIST extra read by TagFilterResultDialog. writeToParcel flattens every field in a fixed
 * order, and the Parcel constructor, called through CREATOR, reads them back in the same order.
 * The page rectangle is four doubles. Title, cover, snippet and occurrences are extra data that a
 * search adds to the bare index row.
 */
package it.gear.mobilereplica.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the full-text index: a text of one page of a document, where it stands on the page, and what a
 * search found of it (snippet, occurrences, the document's title and cover). The reader receives it in its intent.
 */
public class FTS implements Parcelable {

    private String document;
    private String language;
    private String text;
    private String type;
    /**
     * Zero-based: the result list adds 1 before showing it.
     */
    private int pageIndex;
    /**
     * The four edges are kept separately as doubles; no check here keeps top above bottom or left
     * before right.
     */
    private double rectTop;
    private double rectLeft;
    private double rectRight;
    private double rectBottom;
    private String snippet;
    private int occurrences;
    private String documentTitle;
    private byte[] documentCover;

    public FTS() {
    }

    /**
     * Reads must mirror writeToParcel exactly, type for type and in the same order; reordering
     * either side shifts every later field and corrupts the object.
     */
    protected FTS(Parcel in) {
        document = in.readString();
        language = in.readString();
        text = in.readString();
        type = in.readString();
        pageIndex = in.readInt();
        rectTop = in.readDouble();
        rectLeft = in.readDouble();
        rectRight = in.readDouble();
        rectBottom = in.readDouble();
        snippet = in.readString();
        occurrences = in.readInt();
        documentTitle = in.readString();
        // Pairs with writeByteArray, so a null cover comes back as null rather than as an empty
        // array.
        documentCover = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(document);
        dest.writeString(language);
        dest.writeString(text);
        dest.writeString(type);
        dest.writeInt(pageIndex);
        dest.writeDouble(rectTop);
        dest.writeDouble(rectLeft);
        dest.writeDouble(rectRight);
        dest.writeDouble(rectBottom);
        dest.writeString(snippet);
        dest.writeInt(occurrences);
        dest.writeString(documentTitle);
        dest.writeByteArray(documentCover);
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; Intent.getParcelableArrayListExtra finds it through
     * reflection to rebuild each element.
     */
    public static final Creator<FTS> CREATOR = new Creator<FTS>() {
        @Override
        public FTS createFromParcel(Parcel in) {
            return new FTS(in);
        }

        @Override
        public FTS[] newArray(int size) {
            // Used when a Parcel rebuilds an array of these objects.
            return new FTS[size];
        }
    };

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public double getRectTop() {
        return rectTop;
    }

    public void setRectTop(double rectTop) {
        this.rectTop = rectTop;
    }

    public double getRectLeft() {
        return rectLeft;
    }

    public void setRectLeft(double rectLeft) {
        this.rectLeft = rectLeft;
    }

    public double getRectRight() {
        return rectRight;
    }

    public void setRectRight(double rectRight) {
        this.rectRight = rectRight;
    }

    public double getRectBottom() {
        return rectBottom;
    }

    public void setRectBottom(double rectBottom) {
        this.rectBottom = rectBottom;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public int getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public byte[] getDocumentCover() {
        return documentCover;
    }

    public void setDocumentCover(byte[] documentCover) {
        this.documentCover = documentCover;
    }
}
