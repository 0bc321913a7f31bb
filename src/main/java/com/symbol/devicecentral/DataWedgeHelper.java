/*
 * Drives the DataWedge scanning service entirely through broadcast intents on the
 * com.symbol.datawedge.api.ACTION action: toggling the soft trigger, suspending or resuming the
 * scanner input plugin, and creating the "DeviceCentral" profile. configureProfile builds one
 * profile bundle and sends it twice through sendBundleBroadcast. The first send carries the
 * barcode plugin and the app association, and the second carries the intent output plugin. The
 * suspend and resume calls target the DataWedge package explicitly, while the two generic senders
 * leave delivery open to any receiver registered for the action.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DataWedgeHelper {

    static String TAG = "DataWedgeHelper";


    public static void toggleScanning(Context context, View view) {
        sendStringBroadcast(context, "com.symbol.datawedge.api.ACTION",
                "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "TOGGLE_SCANNING");
    }

    /**
     * A bundle holds one PLUGIN_CONFIG entry, so each plugin needs its own SET_CONFIG broadcast.
     * The first broadcast also carries the app list, which ties the profile to this package before
     * the intent plugin is set.
     */
    static void configureProfile(Context context) {
        Bundle profileConfig = new Bundle();
        profileConfig.putString("PROFILE_NAME", "DeviceCentral");
        profileConfig.putString("PROFILE_ENABLED","true"); // Seems these are all strings
        profileConfig.putString("CONFIG_MODE","CREATE_IF_NOT_EXIST");

        Bundle barcodeConfig = new Bundle();
        barcodeConfig.putString("PLUGIN_NAME", "BARCODE");

        // Create the bundle that will have key-value pairs for the plugin
        Bundle barcodeParams = new Bundle();
        barcodeParams.putString("scanner_selection","auto");
        barcodeParams.putString("aim_type","0");
        barcodeParams.putString("scanner_input_enabled","true");
        barcodeParams.putString("auto_switch_to_default_on_event","3");

        barcodeConfig.putBundle("PARAM_LIST", barcodeParams);
        // Place the barcode plugin's bundle into the profile config bundle
        profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig);

        // Configure the created profile apps associated with this profile
        Bundle appConfig = new Bundle();
        appConfig.putString("PACKAGE_NAME", context.getPackageName());
        // The single "*" entry covers every activity of this package instead of naming each one.
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});

        // Apply the configuration
        sendBundleBroadcast(context, "com.symbol.datawedge.api.ACTION",
                "com.symbol.datawedge.api.SET_CONFIG", profileConfig);

        // Now configure the Intent output plugin on the same profile
        Bundle intentConfig = new Bundle();
        intentConfig.putString("PLUGIN_NAME", "INTENT");
        Bundle intentParams = new Bundle();
        intentParams.putString("intent_output_enabled","true");
        // Scan results go out with this action, so a receiver for them has to filter on the same
        // string.
        intentParams.putString("intent_action","com.symbol.devicecentral.ACTION");
        intentParams.putString("intent_delivery","2"); // the 2 means broadcast
        intentConfig.putBundle("PARAM_LIST", intentParams);
        // putBundle replaces the barcode plugin entry under the same key, while the profile name,
        // mode and app list from the first send stay in the bundle and are sent again.
        profileConfig.putBundle("PLUGIN_CONFIG", intentConfig);

        sendBundleBroadcast(context, "com.symbol.datawedge.api.ACTION",
                "com.symbol.datawedge.api.SET_CONFIG", profileConfig);
    }

    static void sendSuspendPlugin(Context context){

        Intent suspendIntent = new Intent();
        suspendIntent.setAction("com.symbol.datawedge.api.ACTION");
        suspendIntent.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "SUSPEND_PLUGIN");
        // Limiting the intent to the DataWedge package keeps other apps registered for the action
        // from receiving it.
        suspendIntent.setPackage("com.symbol.datawedge");
        context.sendBroadcast(suspendIntent);
    }

    static void sendResumePlugin(Context context){
        Intent resumeIntent = new Intent();
        resumeIntent.setAction("com.symbol.datawedge.api.ACTION");
        resumeIntent.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "RESUME_PLUGIN");
        resumeIntent.setPackage("com.symbol.datawedge");
        context.sendBroadcast(resumeIntent);
    }

    /**
     * Builds an implicit broadcast with one Bundle extra and no target package, so every receiver
     * registered for the action gets it; sendStringBroadcast does the same with a String extra.
     */
    static void sendBundleBroadcast(Context context, String action, String extraKey, Bundle extraValue)
    {
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra(extraKey,extraValue);
        context.sendBroadcast(i);
    }

    static void sendStringBroadcast(Context context, String action, String extraKey, String extraValue)
    {
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra(extraKey,extraValue);
        context.sendBroadcast(i);
    }


}
