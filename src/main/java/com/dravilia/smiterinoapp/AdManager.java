/*
 * Keeps one interstitial ad in static fields shared by every caller and throttles loading so that
 * requestNewAd loads an ad on every second call.
 */
package com.dravilia.smiterinoapp;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {
    static InterstitialAd ad;
    private Context myContext;
    static int counter;

    public AdManager(Context applicationContext) {

        myContext = applicationContext;
        createAd();

    }

    public void createAd() {

        ad = new InterstitialAd(myContext);
        ad.setAdUnitId("YOUR_AD_UNIT_ID");
        counter = 1;
    }

    static InterstitialAd getAd() {
        return ad;
    }

    /**
     * counter alternates between 1 and 0: createAd sets it to 1, so the first call skips loading
     * and wraps to 0, and the second call loads.
     */
    static void requestNewAd() {
        if (counter == 0) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            ad.loadAd(adRequest);
        }

        counter++;

        if (counter == 2)
            counter = 0;
    }
}
