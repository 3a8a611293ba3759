/*
 * Hosts the fragment from MapActivity.newInstance() as the whole screen content and holds four
 * service intents handed to it through saveIntents.
 */
package com.pe.fakegpsrun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MenuActivity extends FragmentActivity {
    Intent intentLocation;
    Intent intentPatrol;
    Intent intentJoystick360;
    Intent intentNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the one already there and another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, MapActivity.newInstance()).commit();
        }
    }

    public void saveIntents(Intent intentLocation, Intent intentPatrol, Intent intentJoystick360, Intent intentNotification) {
        this.intentLocation = intentLocation;
        this.intentPatrol = intentPatrol;
        this.intentJoystick360 = intentJoystick360;
        this.intentNotification = intentNotification;
    }
}
