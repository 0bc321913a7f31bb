/*
 * A preference whose dialog uses the number picker layout and whose summary is the base
 * preference's summary.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class NumberPickerPreference extends DialogPreference
{
    public NumberPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layout is set in the constructor, so every instance opens the same dialog.
        setDialogLayoutResource(R.layout.preference_dialog_numberpicker);
    }

    @Override
    public CharSequence getSummary()
    {

        return super.getSummary();
    }
}
