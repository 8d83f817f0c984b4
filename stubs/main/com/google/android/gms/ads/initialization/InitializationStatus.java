// Stand-in for the ad service (Google Mobile Ads), which no registry here serves: the state its start-up reports.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
