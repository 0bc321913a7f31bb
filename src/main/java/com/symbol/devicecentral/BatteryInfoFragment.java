/*
 * Shows device details from DeviceInfo next to the battery level, part number, serial number and
 * manufacture date, all read from ACTION_BATTERY_CHANGED intents. onCreate fills the battery
 * fields at once from the sticky intent. Between onStart and onStop, a receiver overwrites those
 * fields on each broadcast. onCreateView copies the fields into text boxes when the view is built.
 * DataWedgeHelper's suspend and resume calls bracket the time the fragment is in front, and both
 * are skipped when there is no context.
 */
package com.symbol.devicecentral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class BatteryInfoFragment extends Fragment {
    private static final String TAG = "BatteryInfoFragment";

    private String partNumber;
    private String serialNumber;
    private String manufactureDate;
    /**
     * Stored as a float from the integer EXTRA_LEVEL, so a level of 85 is shown as "85.0". It is 0
     * when the extra is absent.
     */
    private float batteryLevel;
    private BatteryReceiver batteryReceiver;

    private BatteryListener listener;



    public BatteryInfoFragment() {
        // Required empty public constructor
    }


    public static BatteryInfoFragment newInstance() {
        return new BatteryInfoFragment();
    }


    private class BatteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            readBatteryIntent(intent);
        }
    }

    /**
     * Called with the sticky intent from onCreate and with each later broadcast. The three strings
     * come from extras named "serialnumber", "mfd" and "partnumber", and each is null when the
     * intent lacks that extra.
     */
    private void readBatteryIntent(Intent intent){
        batteryLevel =intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        serialNumber = intent.getExtras().getString("serialnumber");
        manufactureDate = intent.getExtras().getString("mfd");
        partNumber = intent.getExtras().getString("partnumber");
    }

    @Override
    public void onResume() {
        super.onResume();
        // DataWedgeHelper is told only when getContext() returns non-null.
        if(getContext() != null)
            DataWedgeHelper.sendSuspendPlugin(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getContext() != null)
            DataWedgeHelper.sendResumePlugin(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.my_device, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Values are copied once, when the view is built. Broadcasts that arrive later change the
        // fields but not this text until the view is created again.
        EditText modelEditText = view.findViewById(R.id.deviceModelEditText);
        modelEditText.setText(DeviceInfo.getModel());
        EditText serialNumberEditText = view.findViewById(R.id.deviceSNEditText);
        serialNumberEditText.setText(DeviceInfo.getSerialNumber());
        EditText osVersionEditText = view.findViewById(R.id.deviceOSEditText);
        osVersionEditText.setText(DeviceInfo.getOsVersion());
        EditText buildEditText = view.findViewById(R.id.deviceBuildEditText);
        buildEditText.setText(String.valueOf(DeviceInfo.getBuildDisplay()));
        EditText batteryLevelEditText = view.findViewById(R.id.batteryLevelEditText);
        batteryLevelEditText.setText(String.valueOf(batteryLevel));
        EditText batteryPNEditText = view.findViewById(R.id.batteryPNEditText);
        // String.valueOf on a null String returns the text "null", so a battery intent without
        // that extra shows the word null here and in the two boxes below.
        batteryPNEditText.setText(String.valueOf(partNumber));
        EditText batterySNEditText = view.findViewById(R.id.batterySNEditText);
        batterySNEditText.setText(String.valueOf(serialNumber));
        EditText batteryMFDEditText = view.findViewById(R.id.batteryMFDEditText);
        batteryMFDEditText.setText(String.valueOf(manufactureDate));

        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so onStart() and onStop() register and unregister the same instance.
        batteryReceiver = new BatteryReceiver();

        // With a null receiver, registerReceiver registers nothing and returns the current sticky
        // ACTION_BATTERY_CHANGED intent. The fields therefore hold values before the first live
        // broadcast arrives.
        Intent batteryIntent = App.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        readBatteryIntent(batteryIntent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered on the application context rather than the fragment's, so onStop must
        // unregister from that same context.
        App.getAppContext().registerReceiver(batteryReceiver, batteryFilter);
    }

    @Override
    public void onStop() {
        // Unregisters before super. This must pair with the registration in onStart(), since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        App.getAppContext().unregisterReceiver(batteryReceiver);
        super.onStop();
    }

    public interface BatteryListener {
    }
}
