// Stands in for the Play billing helper IabHelper (com.android.vending.billing.util): there is no
// Play store, so setup succeeds at once and the inventory query answers with an empty inventory
// (unpaid). Nothing runs in the background.
package com.android.vending.billing.util;

import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0));
    }

    public boolean isAsyncInProgress() {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0), new Inventory());
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase flow is ever started, so no result belongs to this helper.
        return false;
    }

    public void dispose() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
