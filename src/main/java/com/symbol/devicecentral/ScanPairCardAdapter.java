/*
 * Fills the scan-and-pair list with one card per paired peripheral. The constructor snapshots the
 * service's connected and then disconnected peripherals into a "Paired" group, next to an
 * "Unpaired" group that is always empty. getView builds each card from that snapshot by position.
 * A card shows the connection state, opens the peripheral's detail screen on tap, and passes a
 * confirmed unpair request back to the owning ScanAndPairFragment.
 */
package com.symbol.devicecentral;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScanPairCardAdapter extends ArrayAdapter<Peripheral> {
    private final Context context;
    private Map<String, ArrayList<Peripheral>> devicesByGroup;
    private ScanAndPairFragment listener;

    public static String TAG = "ScanPairCardAdapter";

    /**
     * The list handed to ArrayAdapter sets the row count, but rows are read from the Paired
     * snapshot, so every requested position must exist there. The snapshot is copied once here,
     * and later changes to the service maps only show up in a newly built adapter.
     */
    public ScanPairCardAdapter(Context context, List<Peripheral> peripherals, ScanAndPairFragment listener) {
        super(context, 0, peripherals);
        this.context = context;
        this.listener = listener;

        // Create group::peripherals map
        Map<String, ArrayList<Peripheral>> groups = new LinkedHashMap<>();
        List<Peripheral> paired = new ArrayList<>();
        // Connected peripherals are added first, so they take the lowest positions, ahead of
        // disconnected ones.
        paired.addAll(PeripheralMonitorService.connectedPeripherals.values());
        paired.addAll(PeripheralMonitorService.disconnectedPeripherals.values());

        List<Peripheral> unpaired = new ArrayList<Peripheral>(1);

        groups.put("Paired", new ArrayList<Peripheral>(paired));
        groups.put("Unpaired", new ArrayList<Peripheral>(unpaired));
        devicesByGroup = groups;
    }

    /**
     * Inflates a fresh card on every call and binds it to the peripheral at that position in the
     * Paired group.
     */
    private View createCardView(final int position, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.pair_list_device_card, parent, false );

        LinearLayout descContainerLeft = v.findViewById(R.id.PairedPeripheralDescription);
        LinearLayout descContainerRight = v.findViewById(R.id.peripheralDescriptionText);
        final ImageView icon = v.findViewById(R.id.peripheralIconView);
        ImageView status = v.findViewById(R.id.peripheralConnectionIconView);
        TextView title  = v.findViewById(R.id.peripheralTitle);
        TextView detail1 = v.findViewById(R.id.peripheralDetail1);
        TextView detail2 = v.findViewById(R.id.peripheralDetail2);
        Button unpair = v.findViewById(R.id.unpair_button);

        final Peripheral peripheral = (Peripheral) getPairedPeripheral(position);
        final PeripheralCard card = peripheral.getCard();

        // An icon resource of -1 or lower means the card has none, so the layout's default image
        // stays.
        if(card.getIconResource() > -1)icon.setImageResource(card.getIconResource());
        String[] scannerPrefixes = PeripheralMonitorService.scannerPrefixes;
        // The unpair button is hidden when the peripheral key contains any of the service's
        // scanner prefixes; further matches have no extra effect.
        for(String prefix : scannerPrefixes) {
            if (peripheral.getKey().contains(prefix)) {
                unpair.setVisibility(View.INVISIBLE);
            }
        }

        title.setText(card.getTitle());
        detail2.setText("");

        String state;
        // Connected cards get the green indicator and the card's own detail lines. Disconnected
        // cards get red and the literal state "Paired", and detail1 keeps whatever the layout set.
        if(peripheral.isConnected()){
            detail1.setText(card.getDetail1());
            status.setImageResource(R.drawable.ic_green);
            state = card.getDetail2();
        } else {
            status.setImageResource(R.drawable.ic_red);
            state = "Paired";
        }
        detail2.setText(state);

        descContainerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                peripheral.openDetail();
            }
        });

        descContainerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                peripheral.openDetail();
            }
        });


        // The fragment receives the unpair request, by MAC address, only after the user presses
        // OK; Cancel just closes the dialog.
        unpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Unpair Device").setMessage("Are you sure unpair device " + card.getTitle() + " ?")
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    listener.unpairByMac(peripheral.getAddress());
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialogBox = builder.create();
                    dialogBox.show();
                } catch (Exception e) {
                }
            }
        });




        return v;
    }


    /**
     * Indexes the Paired group directly; a position past its end throws IndexOutOfBoundsException.
     */
    public Object getPairedPeripheral(int position) {
        return devicesByGroup.get("Paired").get(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createCardView(position, parent);
    }
}
