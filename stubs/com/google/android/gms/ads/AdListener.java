// Stand-in for the ad service's listener (the real ad SDK is not served here): called members only.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
