/*
 * showAD does nothing until a request has loaded, so it can be called at any time; a new request
 * is sent only from onAdClosed, never from showAD itself.
 */
package com.ixritec.face.scanner.age;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** The interstitial ad: one is requested at once, and the next after each one closes. */
public class GAdv {

    private final InterstitialAd interstitial;

    public GAdv(Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                load();
            }
        });
        load();
    }

    private void load() {
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void showAD() {
        if (interstitial.isLoaded()) interstitial.show();
    }
}
