/*
 * Shows a NumberPicker in a preference dialog for one of three smart-leash integer settings, with
 * a range chosen by key and a starting value read from PeripheralMonitorService.smartLeashPrefs.
 * On OK it writes the picked value back to the same preferences and reports it to a listener. The
 * key, preference and listener are static fields set by newInstance and setOnValueSetListener, so
 * the most recent dialog's values apply to every instance.
 */
package com.symbol.devicecentral;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPickerPreferenceDialog extends androidx.preference.PreferenceDialogFragmentCompat {

    public interface OnValueSetListener {
        void onValueSet(String key, String value);
    }

    private static OnValueSetListener valueSetListener;
    static String key;

    @SuppressLint("StaticFieldLeak")
    static NumberPickerPreference preference;
    NumberPicker numberPicker = null;

    public static NumberPickerPreferenceDialog newInstance(String key, NumberPickerPreference numberPickerPreference) {
        final NumberPickerPreferenceDialog fragment = new NumberPickerPreferenceDialog();
        final Bundle b = new Bundle(1);
        // newInstance clears the listener, and onDialogClosed calls it without a null check when
        // the key matches. So setOnValueSetListener must be called after newInstance.
        valueSetListener = null;
        NumberPickerPreferenceDialog.key = key;
        NumberPickerPreferenceDialog.preference = numberPickerPreference;
        // The superclass looks up its preference from the "key" argument, while this class reads
        // the static key.
        b.putString("key",key);
        fragment.setArguments(b);
        return fragment;
    }

    public static void setOnValueSetListener(OnValueSetListener valueSetListener) {
        NumberPickerPreferenceDialog.valueSetListener = valueSetListener;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        super.onCreateDialogView(context);
        // The superclass view is discarded in favour of a picker built here. The defaults 1, 50
        // and 5000 are the same ones SmartLeash reads. A key matching none of the three leaves the
        // picker at its default range.
        numberPicker = new NumberPicker(getContext());

        if (key.equalsIgnoreCase("smartLeashAudioFeedbackRepeatCount")) {
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(100);
            int repeatCount = PeripheralMonitorService.smartLeashPrefs.getInt("smartLeashAudioFeedbackRepeatCount", 1);
            numberPicker.setValue(repeatCount);
        }

        if (key.equalsIgnoreCase("smartLeashAudioFeedbackVolume")) {
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(100);
        
            int volume = PeripheralMonitorService.smartLeashPrefs.getInt("smartLeashAudioFeedbackVolume", 50);
            numberPicker.setValue(volume);
        }

        if (key.equalsIgnoreCase("smartLeashHapticFeedbackTime")) {
            // The range is 500 ms to 1,800,000 ms, which is 30 minutes. Turning off wrapping stops
            // the wheel jumping from the maximum back to 500.
            numberPicker.setMinValue(500);
            numberPicker.setMaxValue(1800000);
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BEFORE_DESCENDANTS);
            numberPicker.setWrapSelectorWheel(false);

            int duration = PeripheralMonitorService.smartLeashPrefs.getInt("smartLeashHapticFeedbackTime", 5000);
            numberPicker.setValue(duration);
        }
        return numberPicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {

            // Clearing focus commits a number typed into the picker's text field, so getValue
            // returns it instead of the earlier wheel value.
            numberPicker.clearFocus();
            int value = numberPicker.getValue();

            // With no preferences object, nothing is stored, but the listener below is still
            // called.
            if (PeripheralMonitorService.smartLeashPrefs != null) {
                SharedPreferences.Editor editor = PeripheralMonitorService.smartLeashPrefs.edit();
                if (key.equalsIgnoreCase("smartLeashAudioFeedbackRepeatCount")) {
                    editor.putInt("smartLeashAudioFeedbackRepeatCount", value);
                } else if (key.equalsIgnoreCase("smartLeashAudioFeedbackVolume")) {
                    editor.putInt("smartLeashAudioFeedbackVolume", value);
                } else if (key.equalsIgnoreCase("smartLeashHapticFeedbackTime")) {
                    editor.putInt("smartLeashHapticFeedbackTime", value);
                }
                editor.commit();
                editor.apply();
            }

            // The listener fires only when key matches preference.getKey().
            if(key.equalsIgnoreCase(preference.getKey())) {
                valueSetListener.onValueSet(key, String.valueOf(value));
            }
        }
    }
}
