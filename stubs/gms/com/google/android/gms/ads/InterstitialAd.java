// Stand-in for the Google Play services client class of this name, which only talks to the Play services app of a phone.
// No ad is fetched or shown: a load reports loaded, and show() reports the ad closed at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = adUnitId != null;
        if (loaded) {
            adListener.onAdLoaded();
        } else {
            // Without an ad unit id this stub reports a failed load, where the real class throws
            // IllegalStateException.
            adListener.onAdFailedToLoad(1);
        }
    }

    public void show() {
        if (loaded) {
            loaded = false;
            adListener.onAdClosed();
        }
    }
}
