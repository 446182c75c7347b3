// Stands in for the native ad loader built on the Google Mobile Ads SDK: it adds nothing to its
// layout.
package com.multi.emulator.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class NativeAdManager {
    public NativeAdManager(Activity activity, LinearLayout adLayout, int count, String adUnitId) {
    }

    public void load() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
    }
}
