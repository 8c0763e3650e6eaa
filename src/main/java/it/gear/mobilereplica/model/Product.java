/*
 * Holds one catalogue product as a mutable bean filled and read through setters and getters, with
 * no logic of its own. It links to Issue objects for its details and its latest issue and to a
 * list of StoreInfo entries, storing each reference exactly as given. Unlike Issue it is not
 * Parcelable or Serializable, so it cannot be passed in a Bundle or Intent as it stands.
 */
package it.gear.mobilereplica.model;

import it.gear.mobilereplica.utils.MRConstants;

import java.util.List;

/**
 * Product entity
 */
@SuppressWarnings("unused")
public final class Product {

    /**
     * All of these strings may be null; nothing here checks or normalises them.
     */
    private String hash, crc, imageUrl, type, productTitle, category, coverFileName, description,
            backgroundUrl, productCode, status, storeTitle, issuesUrl, priceToShow,
            categoryCode, coverCrc;
    private MRConstants.RenderStyle renderStyle;
    /**
     * Kept as an Integer, so null (not set) is distinct from 0, unlike the boolean onlyShop flag
     * on Issue.
     */
    private Integer onlyShop;
    /**
     * Both counters default to 0 until set.
     */
    private int issuesCount, downloadSize;
    private boolean downloaded, is360;
    /**
     * Stored and returned as the same array, so callers share its contents with this product.
     */
    private byte[] cover;
    /**
     * The list reference is stored as given and may be null when it was never set.
     */
    private List<StoreInfo> storeInfos;
    /**
     * Both links point at full Issue objects; either may be null until set, and they are
     * independent of each other.
     */
    private Issue productDetails;
    private Issue lastIssue;
    /**
     * Declared apart from the other strings but handled the same way, each through its own getter
     * and setter.
     */
    private String categoryColor, folderBackgroundUrl, folderBackgroundColor;

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Issue getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(Issue productDetails) {
        this.productDetails = productDetails;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIssuesUrl() {
        return issuesUrl;
    }

    public void setIssuesUrl(String issuesUrl) {
        this.issuesUrl = issuesUrl;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<StoreInfo> getStoreInfos() {
        return storeInfos;
    }

    public void setStoreInfos(List<StoreInfo> storeInfos) {
        this.storeInfos = storeInfos;
    }

    /**
     * Stores the store title; no getter reads it back.
     */
    public void setStoreTitle(String storeTitle) {
        this.storeTitle = storeTitle;
    }

    public byte[] getCover() {
        return cover;
    }

    public void setCover(byte[] cover) {
        this.cover = cover;
    }

    public String getPriceToShow() {
        return priceToShow;
    }

    public void setPriceToShow(String priceToShow) {
        this.priceToShow = priceToShow;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getIssuesCount() {
        return issuesCount;
    }

    public void setIssuesCount(int issuesCount) {
        this.issuesCount = issuesCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns null when onlyShop was never set, so unboxing it directly into an int would throw.
     */
    public Integer getOnlyShop() {
        return onlyShop;
    }

    public void setOnlyShop(Integer onlyShop) {
        this.onlyShop = onlyShop;
    }

    public boolean is360() {
        return is360;
    }

    public void setIs360(boolean is360) {
        this.is360 = is360;
    }

    public MRConstants.RenderStyle getRenderStyle() {
        return renderStyle;
    }

    public void setRenderStyle(MRConstants.RenderStyle renderStyle) {
        this.renderStyle = renderStyle;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public String getCoverFileName() {
        return coverFileName;
    }

    public void setCoverFileName(String coverFileName) {
        this.coverFileName = coverFileName;
    }

    /**
     * Returns the Issue object passed to setLastIssue, so changes made through it affect the same
     * object this product holds.
     */
    public Issue getLastIssue() {
        return lastIssue;
    }

    public void setLastIssue(Issue lastIssue) {
        this.lastIssue = lastIssue;
    }

    public String getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getCoverCrc() {
        return coverCrc;
    }

    public void setCoverCrc(String coverCrc) {
        this.coverCrc = coverCrc;
    }

    public String getCrc() {
        return crc;
    }

    public void setCrc(String crc) {
        this.crc = crc;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFolderBackgroundUrl() {
        return folderBackgroundUrl;
    }

    public void setFolderBackgroundUrl(String folderBackgroundUrl) {
        this.folderBackgroundUrl = folderBackgroundUrl;
    }

    public String getFolderBackgroundColor() {
        return folderBackgroundColor;
    }

    public void setFolderBackgroundColor(String folderBackgroundColor) {
        this.folderBackgroundColor = folderBackgroundColor;
    }
}
