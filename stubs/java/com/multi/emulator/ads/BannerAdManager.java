// Stands in for the banner ad loader built on the Google Mobile Ads SDK: it shows nothing, its
// view is an empty FrameLayout (as an ad view is one), which wraps to no height.
package com.multi.emulator.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class BannerAdManager {
    private final View adView;

    public BannerAdManager(Activity activity, String adUnitId, AdSize adSize, String tag) {
        adView = new FrameLayout(activity);
    }

    public View getAdView() {
        return adView;
    }

    public void loadAd() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
