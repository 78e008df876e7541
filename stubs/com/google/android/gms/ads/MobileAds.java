/*
 * Stand-in for the ad SDK's MobileAds (the ad service is not rebuilt here): initialize does
 * nothing and never calls back.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
