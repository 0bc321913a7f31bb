/*
 * Finishes the activity on every resume when LicenseTieringClient.isLicensed() returns false,
 * after super.onResume has run as Android requires.
 */
package com.symbol.devicecentral;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("Registered")
public class SessionGuardActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if(LicenseTieringClient.isLicensed()==false){
            finish();
            return;
        }
    }

}
