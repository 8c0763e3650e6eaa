/*
 * Holds one issue or book record as a mutable bean of strings, counters, flags, dates, image bytes
 * and a list of child hashes, and carries it between Android components as a Parcelable through
 * CREATOR, the Parcel constructor and writeToParcel. Those two methods form one hand-built binary
 * layout: writeToParcel emits the fields in a fixed sequence and the constructor consumes them in
 * exactly that sequence, so any field added, removed or reordered must change both sides
 * identically. Nullable dates, the optional list and the image arrays are encoded with sentinels
 * or length prefixes so that null survives the trip. The class also implements Serializable.
 */
package it.gear.mobilereplica.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Issue entity
 */
@SuppressWarnings({"NullableProblems", "unused"})
public final class Issue implements Parcelable, Serializable {

    // Android finds this factory through the field name CREATOR when unparcelling, so the name and
    // the public static final modifiers must stay as they are.
    public static final Creator<Issue> CREATOR = new Creator<Issue>() {

        @Override
        public Issue createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which expects the layout produced by
            // writeToParcel.
            return new Issue(in);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    // Every one of these strings may be null; Parcel.writeString and readString carry null through
    // unchanged, so they need no flag of their own.
    private String id, sku, pdfUrl, category, prodCode, imageUrl, prodTitle, issueYear, issueTitle, issueNumber,
            pdfFileName, lastIssueHash, issueTitleSuffix, signature, mIssueVersion, mIssueVersionToShow, mIssueCountry,
            uri, commands, description, backgroundUrl, coverFileName, area, categoryColor, issueOrder,
            categoryCode, prodCRC, prodHash, coverCrc;
    // Raw image bytes kept in memory; after a parcel round trip an empty array comes back as null,
    // because only a positive length is written with data.
    private byte[] cover, background;
    // areaId and categoryId start at -1 and lastOpenedPage at 0 for an Issue built with the no-arg
    // constructor; the Parcel constructor overwrites all of them with whatever was written.
    private int order, pdfSize, booksCount, samplePages, mFrontCoverCount, lastOpenedPage = 0, areaId = -1, categoryId = -1;
    private boolean alreadyDownloaded, isBook, isOnlyShop, mReserved, share, is360, hasAttachments;
    private long asyncKeyData;
    // Any of these dates may be null; in the parcel null is encoded as the long -1 in place of
    // epoch milliseconds.
    private Date issueDate, downloadDate, lastOpenedDate, lastSyncDate, issueEndDate;
    // Null and an empty list are kept apart in the parcel by a leading flag byte, so a null list
    // stays null and an empty list stays empty.
    private List<String> mHashChildren;
    private MRConstants.RenderStyle renderStyle;

    // Leaves every field at its default except the three initialised above; callers fill the
    // record through the setters.
    public Issue() {
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getProdCode() {
        return prodCode;
    }

    public void setProdCode(String prodCode) {
        this.prodCode = prodCode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProdTitle() {
        return prodTitle;
    }

    public void setProdTitle(String prodTitle) {
        this.prodTitle = prodTitle;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssueTitle() {
        return issueTitle;
    }

    public void setIssueTitle(String issueTitle) {
        this.issueTitle = issueTitle;
    }

    public String getPdfFileName() {
        return pdfFileName;
    }

    public void setPdfFileName(String pdfFileName) {
        this.pdfFileName = pdfFileName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getPdfSize() {
        return pdfSize;
    }

    public void setPdfSize(int pdfSize) {
        this.pdfSize = pdfSize;
    }

    public boolean isAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    public void setAlreadyDownloaded(boolean alreadyDownloaded) {
        this.alreadyDownloaded = alreadyDownloaded;
    }

    // Returns the stored array itself, so changes a caller makes to its contents change this
    // issue's cover.
    public byte[] getCover() {
        return cover;
    }

    public void setCover(byte[] cover) {
        this.cover = cover;
    }

    public int getSamplePages() {
        return samplePages;
    }

    public void setSamplePages(int samplePages) {
        this.samplePages = samplePages;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIssueYear() {
        return issueYear;
    }

    public void setIssueYear(String issueYear) {
        this.issueYear = issueYear;
    }

    public String getIssueNumber() {
        return issueNumber;
    }

    public void setIssueNumber(String issueNumber) {
        this.issueNumber = issueNumber;
    }

    public String getIssueTitleSuffix() {
        return issueTitleSuffix;
    }

    public void setIssueTitleSuffix(String issueTitleSuffix) {
        this.issueTitleSuffix = issueTitleSuffix;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getLastIssueHash() {
        return lastIssueHash;
    }

    public void setLastIssueHash(String lastIssueHash) {
        this.lastIssueHash = lastIssueHash;
    }

    public boolean isBook() {
        return isBook;
    }

    public void setBook(boolean book) {
        isBook = book;
    }

    public Date getLastOpenedDate() {
        return lastOpenedDate;
    }

    public void setLastOpenedDate(Date lastOpenedDate) {
        this.lastOpenedDate = lastOpenedDate;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public int getLastOpenedPage() {
        return lastOpenedPage;
    }

    public void setLastOpenedPage(int lastOpenedPage) {
        this.lastOpenedPage = lastOpenedPage;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isOnlyShop() {
        return isOnlyShop;
    }

    public void setOnlyShop(boolean onlyShop) {
        isOnlyShop = onlyShop;
    }

    public long getAsyncKeyData() {
        return asyncKeyData;
    }

    public void setAsyncKeyData(long asyncKeyData) {
        this.asyncKeyData = asyncKeyData;
    }

    public String getIssueVersion() {
        return mIssueVersion;
    }

    public void setIssueVersion(String mIssueVersion) {
        this.mIssueVersion = mIssueVersion;
    }

    public String getIssueCountry() {
        return mIssueCountry;
    }

    public void setIssueCountry(String mIssueCountry) {
        this.mIssueCountry = mIssueCountry;
    }

    public boolean isReserved() {
        return mReserved;
    }

    public void setReserved(boolean mReserved) {
        this.mReserved = mReserved;
    }

    public int getBooksCount() {
        return booksCount;
    }

    public void setBooksCount(int booksCount) {
        this.booksCount = booksCount;
    }

    // Returns the stored list reference, so callers that add or remove entries modify this issue's
    // list directly.
    public List<String> getHashChildren() {
        return mHashChildren;
    }

    // Keeps the caller's list rather than a copy; later changes to that list are seen by this
    // issue and by a later writeToParcel.
    public void setHashChildren(List<String> hashChildren) {
        this.mHashChildren = hashChildren;
    }

    public String getIssueVersionToShow() {
        return mIssueVersionToShow;
    }

    public void setIssueVersionToShow(String mIssueVersionToShow) {
        this.mIssueVersionToShow = mIssueVersionToShow;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getCommands() {
        return commands;
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }

    public int getFrontCoverCount() {
        return mFrontCoverCount;
    }

    public void setFrontCoverCount(int frontCoverCount) {
        this.mFrontCoverCount = frontCoverCount;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean is360() {
        return is360;
    }

    public void setIs360(boolean is360) {
        this.is360 = is360;
    }

    public Date getIssueEndDate() {
        return issueEndDate;
    }

    // A null date, or one whose year as given by Common.getYearFromDate is 1970, is stored as
    // null, so a value such as new Date(0) coming from an unset source leaves no end date; any
    // other year, e.g. 2025, is stored as given.
    public void setIssueEndDate(Date issueEndDate) {
        if (issueEndDate != null && Common.getYearFromDate(issueEndDate) != 1970) {
            this.issueEndDate = issueEndDate;
        } else {
            this.issueEndDate = null;
        }
    }

    public void setRenderStyle(MRConstants.RenderStyle renderStyle) {
        this.renderStyle = renderStyle;
    }

    public MRConstants.RenderStyle getRenderStyle() {
        return renderStyle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public byte[] getBackground() {
        return background;
    }

    public void setBackground(byte[] background) {
        this.background = background;
    }

    public String getCoverFileName() {
        return coverFileName;
    }

    public void setCoverFileName(String coverFileName) {
        this.coverFileName = coverFileName;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    // Returns -1 unless a value was set or read from a parcel.
    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }

    public String getIssueOrder() {
        return issueOrder;
    }

    public void setIssueOrder(String issueOrder) {
        this.issueOrder = issueOrder;
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getProdCRC() {
        return prodCRC;
    }

    public void setProdCRC(String prodCRC) {
        this.prodCRC = prodCRC;
    }

    public String getProdHash() {
        return prodHash;
    }

    public void setProdHash(String prodHash) {
        this.prodHash = prodHash;
    }

    public String getCoverCrc() {
        return coverCrc;
    }

    public void setCoverCrc(String coverCrc) {
        this.coverCrc = coverCrc;
    }

    // Reads fields in the exact order writeToParcel wrote them: 29 strings, the list flag and
    // list, one long, eight ints, five date longs, two length-prefixed arrays, seven flag bytes
    // and the render style.
    protected Issue(Parcel in) {
        id = in.readString();
        sku = in.readString();
        pdfUrl = in.readString();
        category = in.readString();
        prodCode = in.readString();
        imageUrl = in.readString();
        prodTitle = in.readString();
        issueYear = in.readString();
        issueTitle = in.readString();
        issueNumber = in.readString();
        pdfFileName = in.readString();
        lastIssueHash = in.readString();
        issueTitleSuffix = in.readString();
        signature = in.readString();
        mIssueVersion = in.readString();
        mIssueVersionToShow = in.readString();
        mIssueCountry = in.readString();
        uri = in.readString();
        commands = in.readString();
        description = in.readString();
        backgroundUrl = in.readString();
        coverFileName = in.readString();
        area = in.readString();
        categoryColor = in.readString();
        issueOrder = in.readString();
        categoryCode = in.readString();
        prodCRC = in.readString();
        prodHash = in.readString();
        coverCrc = in.readString();

        // A flag of 1 means a list was written; reading into a fresh ArrayList restores an empty
        // list as empty rather than null.
        if (in.readByte() == 1) {
            mHashChildren = new ArrayList<>();
            in.readList(mHashChildren, String.class.getClassLoader());
        } else {
            mHashChildren = null;
        }

        // The long and the ints follow the list directly; reading one of them out of place would
        // shift every later value.
        asyncKeyData = in.readLong();
        order = in.readInt();
        pdfSize = in.readInt();
        booksCount = in.readInt();
        samplePages = in.readInt();
        mFrontCoverCount = in.readInt();
        lastOpenedPage = in.readInt();
        areaId = in.readInt();
        categoryId = in.readInt();

        // Each long is epoch milliseconds or -1; for example -1 gives null, while 86400000 gives
        // the date one day after the epoch.
        long milliseconds = in.readLong();
        issueDate = milliseconds != -1 ? new Date(milliseconds) : null;
        milliseconds = in.readLong();
        issueEndDate = milliseconds != -1 ? new Date(milliseconds) : null;
        milliseconds = in.readLong();
        downloadDate = milliseconds != -1 ? new Date(milliseconds) : null;
        milliseconds = in.readLong();
        lastOpenedDate = milliseconds != -1 ? new Date(milliseconds) : null;
        milliseconds = in.readLong();
        lastSyncDate = milliseconds != -1 ? new Date(milliseconds) : null;

        // The length written ahead of the bytes lets the array be allocated at its exact size,
        // which readByteArray needs since it rejects a destination of a different length; a length
        // of 0 yields null.
        int len = in.readInt();
        if (len > 0) {
            cover = new byte[len];
            in.readByteArray(cover);
        } else {
            cover = null;
        }

        // Same length-then-bytes scheme as the cover, read second because it was written second.
        len = in.readInt();
        if (len > 0) {
            background = new byte[len];
            in.readByteArray(background);
        } else {
            background = null;
        }

        // Each boolean travels as one byte; any non-zero value reads as true, and writeToParcel
        // only writes 0 or 1.
        is360 = in.readByte() != 0;
        share = in.readByte() != 0;
        isBook = in.readByte() != 0;
        mReserved = in.readByte() != 0;
        isOnlyShop = in.readByte() != 0;
        alreadyDownloaded = in.readByte() != 0;
        hasAttachments = in.readByte() != 0;
        // readValue returns whatever writeValue stored, null included, and the cast relies on the
        // value written having been a RenderStyle or null.
        renderStyle = (MRConstants.RenderStyle) in.readValue(MRConstants.RenderStyle.class.getClassLoader());
    }

    // Writes fields in the order the Parcel constructor reads them; flags is not consulted, so the
    // output is the same whatever flags are passed.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(sku);
        dest.writeString(pdfUrl);
        dest.writeString(category);
        dest.writeString(prodCode);
        dest.writeString(imageUrl);
        dest.writeString(prodTitle);
        dest.writeString(issueYear);
        dest.writeString(issueTitle);
        dest.writeString(issueNumber);
        dest.writeString(pdfFileName);
        dest.writeString(lastIssueHash);
        dest.writeString(issueTitleSuffix);
        dest.writeString(signature);
        dest.writeString(mIssueVersion);
        dest.writeString(mIssueVersionToShow);
        dest.writeString(mIssueCountry);
        dest.writeString(uri);
        dest.writeString(commands);
        dest.writeString(description);
        dest.writeString(backgroundUrl);
        dest.writeString(coverFileName);
        dest.writeString(area);
        dest.writeString(categoryColor);
        dest.writeString(issueOrder);
        dest.writeString(categoryCode);
        dest.writeString(prodCRC);
        dest.writeString(prodHash);
        dest.writeString(coverCrc);

        // Writes 0 for a null list or 1 followed by the list, letting the reader tell the two
        // cases apart.
        if (mHashChildren == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(mHashChildren);
        }

        dest.writeLong(asyncKeyData);
        dest.writeInt(order);
        dest.writeInt(pdfSize);
        dest.writeInt(booksCount);
        dest.writeInt(samplePages);
        dest.writeInt(mFrontCoverCount);
        dest.writeInt(lastOpenedPage);
        dest.writeInt(areaId);
        dest.writeInt(categoryId);
        // Nullable dates become -1 so the reader always finds exactly five longs here.
        dest.writeLong(issueDate != null ? issueDate.getTime() : -1);
        dest.writeLong(issueEndDate != null ? issueEndDate.getTime() : -1);
        dest.writeLong(downloadDate != null ? downloadDate.getTime() : -1);
        dest.writeLong(lastOpenedDate != null ? lastOpenedDate.getTime() : -1);
        dest.writeLong(lastSyncDate != null ? lastSyncDate.getTime() : -1);

        // A null or empty cover both write only 0 with no data, which is why both read back as
        // null.
        if (cover != null && cover.length > 0) {
            dest.writeInt(cover.length);
            dest.writeByteArray(cover);
        } else {
            dest.writeInt(0);
        }

        if (background != null && background.length > 0) {
            dest.writeInt(background.length);
            dest.writeByteArray(background);
        } else {
            dest.writeInt(0);
        }

        // Booleans are written as 0 or 1 in the same order the constructor reads them.
        dest.writeByte((byte) (is360 ? 1 : 0));
        dest.writeByte((byte) (share ? 1 : 0));
        dest.writeByte((byte) (isBook ? 1 : 0));
        dest.writeByte((byte) (mReserved ? 1 : 0));
        dest.writeByte((byte) (isOnlyShop ? 1 : 0));
        dest.writeByte((byte) (alreadyDownloaded ? 1 : 0));
        dest.writeByte((byte) (hasAttachments ? 1 : 0));
        // writeValue tags the value with its type, so a null render style is carried and restored
        // as null.
        dest.writeValue(renderStyle);
    }

    // Returns 0 because the parcel carries no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }
}
