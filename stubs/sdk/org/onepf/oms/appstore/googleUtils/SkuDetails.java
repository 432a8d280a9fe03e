// Stand-in for OpenIAB's SkuDetails: an item's listing (title, description, price) in the store.
package org.onepf.oms.appstore.googleUtils;

/**
 * Holds four strings passed in directly, whereas the library class parses its fields from store
 * JSON.
 */
public class SkuDetails {

    private final String sku;
    private final String title;
    private final String description;
    private final String price;

    public SkuDetails(String sku, String title, String description, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
