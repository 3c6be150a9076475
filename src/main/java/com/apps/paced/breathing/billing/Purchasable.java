/*
 * Holds one store item for the upgrade list: its SKU, display texts, owned state and a selection
 * flag that the list adapter toggles. Fields other than the SKU are package-visible, so the
 * adapter reads and writes them directly.
 */
package com.apps.paced.breathing.billing;

public class Purchasable {
    String title;
    String description;
    String price;
    boolean purchased;
    boolean selected;
    private String sku;

    public Purchasable(String sku, String title, String description, String price, boolean purchased) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.purchased = purchased;
        selected = false;
    }

    public final String getSku() {
        return sku;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final boolean isPurchased() {
        return purchased;
    }
}
