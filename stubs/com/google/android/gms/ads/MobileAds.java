/*
 * Stand-in for Google Mobile Ads' MobileAds (an ad service, not rebuilt here): it only
 * accepts the calls that the app makes, and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static void setAppVolume(float volume) {
    }
}
