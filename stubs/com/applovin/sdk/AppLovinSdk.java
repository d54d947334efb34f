/*
 * Stand-in for AppLovin's AppLovinSdk (an ad service, not rebuilt here): it only accepts
 * the call that the app makes, and shows no ads.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public static void initializeSdk(Context context) {
    }
}
