/*
 * Mutable holder of one store purchase: product id, receipt, whether it is active, whether it has
 * been synced, and its start and expiry dates. It contains no logic; each value is stored and
 * returned as given.
 */
package it.gear.mobilereplica.model;

import java.util.Date;

/**
 * A store purchase as kept in the Purchases table until the server has it.
 */
public class PurchaseInfo {

    private String productId;
    private String purchaseReceipt;
    private boolean active;
    /**
     * Starts false, so a new object counts as not yet sent until setSyncd(true) is called.
     */
    private boolean syncd;
    /**
     * Both dates are java.util.Date references stored without copying, so changing the caller's
     * Date also changes this object; either can be null.
     */
    private Date purchaseDate;
    private Date purchaseExpireDate;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseReceipt() {
        return purchaseReceipt;
    }

    public void setPurchaseReceipt(String purchaseReceipt) {
        this.purchaseReceipt = purchaseReceipt;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSyncd() {
        return syncd;
    }

    public void setSyncd(boolean syncd) {
        this.syncd = syncd;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public Date getPurchaseExpireDate() {
        return purchaseExpireDate;
    }

    public void setPurchaseExpireDate(Date purchaseExpireDate) {
        this.purchaseExpireDate = purchaseExpireDate;
    }
}
