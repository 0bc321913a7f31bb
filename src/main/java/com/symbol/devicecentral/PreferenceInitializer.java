/*
 * Writes default values into the AppConstants.deviceCentralConfig preferences file when the class
 * is constructed. Each key gets its default only if the file does not yet hold it, so values
 * already stored are kept across runs. The keys cover the Bluetooth enable switch, multiple
 * pairing of the same class, the scanner firmware update button, and the smart leash state, UI,
 * audio and haptic settings.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceInitializer {

    public static String TAG = "PreferenceInitializer";
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    public PreferenceInitializer( Context context){
        this.context = context;
        // BluetoothChecker reads the same file.
        prefs = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        editor = prefs.edit();
        if(!prefs.contains("enableBluetoothSwitch")){
            editor.putBoolean("enableBluetoothSwitch",false);
        }
        if(!prefs.contains (AppConstants.allowMultiplePairingOfSameClass )) {
            editor.putBoolean(AppConstants.allowMultiplePairingOfSameClass, true);
        }
        if(!prefs.contains(AppConstants.enableBtScannerFwUpdateButton)){
            editor.putBoolean(AppConstants.enableBtScannerFwUpdateButton,true);

        }
        if(!prefs.contains("smartLeashSettingsUI")){

            editor.putBoolean("smartLeashSettingsUI" , true);
        }

        if(!prefs.contains("smartLeashState")) {
            editor.putBoolean("smartLeashState",false);
        }

        if(!prefs.contains("smartLeashAudioFeedback")) {

            editor.putBoolean("smartLeashAudioFeedback", false);
        }
        if(!prefs.contains("smartLeashAudioFeedbackRepeatCount")) {

            editor.putInt("smartLeashAudioFeedbackRepeatCount", 1);
        }
        if(!prefs.contains( "smartLeashAudioFeedbackVolume" )) {

            editor.putInt( "smartLeashAudioFeedbackVolume",  50);
        }
        if(!prefs.contains( "smartLeashHapticFeedback" )) {

            editor.putBoolean( "smartLeashHapticFeedback",  false);
        }
        if(!prefs.contains(  "smartLeashAudioFeedbackSound" )) {

            // ToneManager.getDefaultRingtoneUri is called only when this key is missing. It stores
            // the text form of the device's current default notification sound.
            editor.putString(  "smartLeashAudioFeedbackSound", ToneManager.getDefaultRingtoneUri());
        }
        if(!prefs.contains(  "smartLeashHapticFeedbackTime" )) {
            // Default time is 5 seconds.
            editor.putInt(  "smartLeashHapticFeedbackTime", 5000);
        }
        // commit() writes synchronously, so readers that run after this constructor, such as
        // BluetoothChecker, find the defaults.
        editor.commit();
        editor.apply();



    }
}
