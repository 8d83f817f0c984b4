// Stand-in for the ad service (Google Mobile Ads), which no registry here serves: the error of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
