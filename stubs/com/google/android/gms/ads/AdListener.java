// Stand-in for the Google Mobile Ads listener (served by no registry here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
