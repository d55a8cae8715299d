// Stand-in for the Google Mobile Ads interstitial (served by no registry here). There is no ad
// network, so a request is never filled by itself: only a test's own call to fillRequests gives
// the waiting ads their content. show() puts the ad up as a plain dialog; closing it tells the
// listener.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAd {

    private static final List<InterstitialAd> waiting = new ArrayList<>();

    private final Context context;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The ad unit is ignored in this stub; the real InterstitialAd keeps it and loads its ads from
     * that unit.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        waiting.add(this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        AlertDialog ad = new AlertDialog.Builder(context).setMessage("Ad").create();
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                listener.onAdClosed();
            }
        });
        ad.show();
    }

    /** For tests only: every ad requested so far is loaded. */
    public static void fillRequests() {
        for (InterstitialAd ad : waiting) ad.loaded = true;
        waiting.clear();
    }
}
