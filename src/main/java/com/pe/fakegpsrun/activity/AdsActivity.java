/*
 * Shows one interstitial ad as soon as it loads, then finishes and gives the caller the same
 * "service" extra it was started with. Closing the ad and a failed load both lead to passService,
 * so the caller gets a result whether or not an ad appears.
 */
package com.pe.fakegpsrun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pe.fakegpsrun.R;

// Muestra un anuncio y devuelve el servicio pedido a MapActivity
public class AdsActivity extends Activity {
    private static final int ADS_CODE = 7;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                passService();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                passService();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void passService() {
        Intent data = new Intent();
        data.putExtra("service", getIntent().getStringExtra("service"));
        // The result code is 7 rather than RESULT_OK, so the caller has to match on this value.
        setResult(ADS_CODE, data);
        finish();
    }
}
