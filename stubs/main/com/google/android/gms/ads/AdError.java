// Stand-in for the ad service (Google Mobile Ads), which no registry here serves: an error it reports.
package com.google.android.gms.ads;

public class AdError {
}
