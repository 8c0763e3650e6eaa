package it.gear.mobilereplica.model;

/**
 * The cover image of a product (a folder on the shelf), kept in the ProductCover table.
 */
public class ProductCover {

    private final String productCode;
    private final byte[] image;

    public ProductCover(String productCode, byte[] image) {
        this.productCode = productCode;
        this.image = image;
    }

    public String getProductCode() {
        return productCode;
    }

    public byte[] getImage() {
        return image;
    }
}
