// Stand-in for the ad service (Google Mobile Ads), which no registry here serves: the listener of its start-up.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
