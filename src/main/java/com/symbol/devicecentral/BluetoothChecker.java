/*
 * Checks the default Bluetooth adapter. When it exists but is off, the method either asks the user
 * to turn it on or, when the "enableBluetoothSwitch" preference is false or absent, logs the fact
 * and shows an error dialog. Devices with no adapter, and adapters already on, are left alone.
 * Exceptions from the whole check are caught and logged.
 */
package com.symbol.devicecentral;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.util.Objects;

public class BluetoothChecker {

    public static String TAG = "BluetoothChecker";
    Activity activity;

    public BluetoothChecker(Activity activity){
        this.activity = activity;
    }
    public void requestBluetoothEnable(){

        SharedPreferences prefs = App.getAppContext().getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // Same key and file that PreferenceInitializer defaults to false.
        boolean enableBtToggle = prefs.getBoolean("enableBluetoothSwitch",false);
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    if (enableBtToggle) {
                        final Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableBluetoothIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // FLAG_ACTIVITY_NO_HISTORY keeps the system prompt off the back stack. The
                        // user's answer returns to the activity's onActivityResult with request
                        // code 1001.
                        activity.startActivityForResult(enableBluetoothIntent, 1001);
                    } else {
                        Resources resources = activity.getResources();
                        Log.d(TAG, resources.getString(R.string.bt_off_error));
                        MediaFileUtils.showErrorDialog(activity, resources.getString(R.string.app_name), resources.getString(R.string.exit_info));
                    }
                }
            }
        }catch(Exception e){
            Log.d(TAG, Objects.requireNonNull(e.getMessage()));
        }

    }
}
