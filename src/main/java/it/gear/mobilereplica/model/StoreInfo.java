/*
 * Mutable holder for one store offer of a product: subscription length in days, price text, store
 * product id and purchase URL, with no logic of its own.
 */
package it.gear.mobilereplica.model;

/**
 * One store offer of a product (an element of the product list's "store_info").
 */
public class StoreInfo {

    /**
     * Defaults to 0 until set; this class does not check the value against any range.
     */
    private int subscriptionDays;
    /**
     * The price is kept as text, so any currency formatting passes through unchanged.
     */
    private String storePrice;
    private String storeProductId;
    private String purchaseUrl;

    public int getSubscriptionDays() {
        return subscriptionDays;
    }

    public void setSubscriptionDays(int subscriptionDays) {
        this.subscriptionDays = subscriptionDays;
    }

    public String getStorePrice() {
        return storePrice;
    }

    public void setStorePrice(String storePrice) {
        this.storePrice = storePrice;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }
}
