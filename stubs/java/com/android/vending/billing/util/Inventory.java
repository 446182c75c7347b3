// Stands in for the Play billing helper's Inventory (com.android.vending.billing.util): there is no
// Play store, so the inventory holds no purchase.
package com.android.vending.billing.util;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
