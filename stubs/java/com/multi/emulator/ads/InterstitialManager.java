// Stands in for the interstitial ad loader built on the Google Mobile Ads SDK: it shows nothing.
package com.multi.emulator.ads;

import android.app.Activity;

public class InterstitialManager {
    public InterstitialManager(Activity activity, String adUnitId, String tag) {
    }

    public void showIfAllowed() {
    }
}
