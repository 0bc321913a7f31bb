/*
 * Lists the peripherals held in PeripheralMonitorService's static connected and disconnected maps.
 * Each refresh builds a PeripheralListAdapter from one flat list and from a two-group map keyed by
 * the group label strings. The fragment makes itself the host MainActivity's connectionListener.
 * On the state saved and restored callbacks, it also becomes every peripheral's listener, so
 * updates come back through onPeripheralUpdated and rebuild the list. Resume, pause and stop are
 * passed on to every peripheral in both maps. onDetach releases both listener roles.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment listing the connected and disconnected peripherals.
 */
public class PeripheralsFragment extends Fragment implements PeripheralListener, StateCallback {

    public static String TAG = "PeripheralsFragment";


    /**
     * Null until refreshList first builds one. onResume, onPeripheralUpdated and the StateCallback
     * methods call notifyDataSetInvalidated on it before refreshing, so they need onCreateView to
     * have run refreshList first.
     */
    PeripheralListAdapter  adapter;
    ListView listView;
    private ViewCallback pendingCallback;
    /**
     * Set in onAttach and cast to MainActivity wherever the connection listener is set or cleared.
     */
    Context context;

    public PeripheralsFragment() {
    }

    @SuppressWarnings("unused")
    public static PeripheralsFragment newInstance() {

        return new PeripheralsFragment();
    }

    /**
     * Builds a new adapter from both service maps only when getActivity() is non-null and isAdded() is true.
     * Otherwise the previous adapter is set again.
     */
    private void refreshList(){


        if ((getActivity() != null) && (isAdded())) {
            List<String> groups = new ArrayList<>();
            List<Peripheral> peripheralList = new ArrayList<>();

            groups.add(getString(R.string.peripherals_view_connected_group_label));
            groups.add(getString(R.string.peripherals_view_disconnected_group_label));
            // A LinkedHashMap keeps insertion order, so the connected group comes before the
            // disconnected group.
            Map<String, List<Peripheral>> peripheralsByGroup = new LinkedHashMap<>();
            // Each group gets its own ArrayList copy of the map's values, so later changes to the
            // service maps do not alter the lists this adapter holds. The Peripheral objects
            // themselves are shared.
            peripheralsByGroup.put( getString(R.string.peripherals_view_connected_group_label), new ArrayList<>(PeripheralMonitorService.connectedPeripherals.values()));
            peripheralsByGroup.put( getString(R.string.peripherals_view_disconnected_group_label), new ArrayList<>(PeripheralMonitorService.disconnectedPeripherals.values()));
            // The flat list holds connected peripherals first. With two connected and one
            // disconnected it has three entries, and the disconnected one is at index 2.
            peripheralList.addAll(PeripheralMonitorService.connectedPeripherals.values());
            peripheralList.addAll(PeripheralMonitorService.disconnectedPeripherals.values());
            adapter = new PeripheralListAdapter(getContext(), peripheralList, peripheralsByGroup);
        }
        // Runs even when no adapter was built. listView must already be assigned, so this needs
        // the view from onCreateView() first.
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        PeripheralMonitorService.log(TAG,"VeiwPeripherals Fragment Resume");
        if(getContext() != null)
            DataWedgeHelper.sendSuspendPlugin(getContext());
        // Every peripheral in both maps is resumed and has its card text refreshed before the list
        // is rebuilt, so the new adapter shows current text.
        for (Peripheral  peripheral: PeripheralMonitorService.connectedPeripherals.values()) {
            PeripheralMonitorService.log(TAG, "Resume on connected " );
            peripheral.onResume();
            peripheral.refreshCardText();
        }
        for (Peripheral  peripheral: PeripheralMonitorService.disconnectedPeripherals.values()) {
            PeripheralMonitorService.log(TAG, "Resume on disconnected " );
            peripheral.onResume();
            peripheral.refreshCardText();
        }
        // Needs an adapter from an earlier refreshList call.
        adapter.notifyDataSetInvalidated();
        refreshList();
    }


    @Override
    public void onPause() {
        super.onPause();
        if(getContext() != null)
            DataWedgeHelper.sendResumePlugin(getContext());

        for (Peripheral peripheral : PeripheralMonitorService.connectedPeripherals.values()) {
            PeripheralMonitorService.log(TAG, "Pause on connected ");
            peripheral.onPause();

        }
        for (Peripheral peripheral : PeripheralMonitorService.disconnectedPeripherals.values()) {
            PeripheralMonitorService.log(TAG, "Pause on disconnected " );
            peripheral.onPause();
        }
    }



    @Override
    public void onDestroy(){
        super.onDestroy();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.peripherals, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        PeripheralMonitorService.log(TAG, "Fragment Create View");

        listView = view.findViewById(R.id.peripherals_list);

        ((MainActivity)context).connectionListener = this;

        // context comes from onAttach(Context), which must run before this method. The host must be a
        // MainActivity, or the cast throws.
        refreshList();



        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((MainActivity)context).connectionListener = this;
        this.context = context;
    }

    @Override
    public void onStateRestored(Bundle bundle){
        // Makes this fragment the listener of every peripheral in both maps, so a peripheral
        // notifying its listener reaches onPeripheralUpdated.
        for (Peripheral  peripheral: PeripheralMonitorService.connectedPeripherals.values()) {
            peripheral.setListener(this);
        }
        for (Peripheral  peripheral: PeripheralMonitorService.disconnectedPeripherals.values()) {
            peripheral.setListener(this);
        }
        adapter.notifyDataSetInvalidated();
        refreshList();
    }
    @Override
    public void onPeripheralUpdated(Peripheral peripheral) {

        PeripheralMonitorService.log(TAG, "onPeripheralCardChange - ViewPeripheral Fragment");
        adapter.notifyDataSetInvalidated();
        adapter.notifyDataSetChanged();
        refreshList();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PeripheralMonitorService.log(TAG,"Fragment Create");

    }

    @Override
    public void onStateSaved(Bundle bundle){
        // Same listener assignment and rebuild as onStateRestored.
        for (Peripheral  peripheral: PeripheralMonitorService.connectedPeripherals.values()) {
            peripheral.setListener(this);
        }
        for (Peripheral  peripheral: PeripheralMonitorService.disconnectedPeripherals.values()) {
            peripheral.setListener(this);
        }
        adapter.notifyDataSetInvalidated();
        refreshList();
    }

    @Override
    public void onStateChanged(Bundle bundle){
        // Only connected peripherals get their card text refreshed here. Disconnected ones keep
        // their text until the next resume.
        for (Peripheral  peripheral: PeripheralMonitorService.connectedPeripherals.values()) {
            peripheral.refreshCardText();
        }
        adapter.notifyDataSetInvalidated();
        refreshList();
    }
    @Override
    public void onDetach(){
        super.onDetach();
        pendingCallback = null;
        // Releases what still points at this fragment: the activity's status relay, unless the
        // next tab has taken it, and the peripherals' card listener.
        if (((MainActivity) context).connectionListener == this) {
            ((MainActivity) context).connectionListener = null;
        }
        for (Peripheral  peripheral: PeripheralMonitorService.connectedPeripherals.values()) {
            peripheral.setListener(null);
        }
        for (Peripheral  peripheral: PeripheralMonitorService.disconnectedPeripherals.values()) {
            peripheral.setListener(null);
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        // Peripherals are stopped after super.onStop(), connected ones first.
        for (Peripheral peripheral : PeripheralMonitorService.connectedPeripherals.values()) {
            PeripheralMonitorService.log(TAG, "Stop on connected ");
            peripheral.onStop();
        }
        for (Peripheral peripheral : PeripheralMonitorService.disconnectedPeripherals.values()) {
            PeripheralMonitorService.log(TAG, "Stop on disconnected " );
            peripheral.onStop();
        }
    }



    public interface ViewCallback {
    }



}
