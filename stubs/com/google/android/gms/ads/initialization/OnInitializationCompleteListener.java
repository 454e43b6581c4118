// Stand-in for the ad SDK, which no registry serves: it shows no ad and calls no network.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
