/*
 * Builds one card view per peripheral in a list, taking text from each peripheral's PeripheralCard
 * and connection state from isConnected. Tapping the icon or the text area opens that peripheral's
 * detail screen. A green or red indicator marks whether the peripheral is connected.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PeripheralListAdapter extends ArrayAdapter<Peripheral> {

    public static String logTag = "PeripheralListViewCardAdapter";
    private final Context context;
    private List<Peripheral> peripherals;
    private Map<String, List<Peripheral>> peripheralsByGroup;

    public PeripheralListAdapter(Context context, List<Peripheral> peripherals, Map<String, List<Peripheral>> peripheralsByGroup) {
        super(context, 0, peripherals);
        this.context = context;
        this.peripheralsByGroup = peripheralsByGroup;
        this.peripherals = peripherals;
    }

    /**
     * Inflates a new card on every call; no row view is recycled.
     */
    public View getCardView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View deviceCard = inflater.inflate(R.layout.device_card, parent, false);
        LinearLayout peripheralDescriptionImageLayout = deviceCard.findViewById(R.id.peripheralDescription);
        ImageView peripheralIconView = deviceCard.findViewById(R.id.peripheralIconView);
        TextView peripheralTitle = deviceCard.findViewById(R.id.peripheralTitle);
        TextView peripheralDetail1 = deviceCard.findViewById(R.id.peripheralDetail1);
        TextView peripheralDetail2 = deviceCard.findViewById(R.id.peripheralDetail2);
        ImageView peripheralConnectionIconView = deviceCard.findViewById(R.id.peripheralConnectionIconView);
        Peripheral peripheral = (Peripheral) getPeripheralAt(position);
        PeripheralCard peripheralCard = peripheral.getCard();
        LinearLayout peripheralDescriptionTextLayout = deviceCard.findViewById(R.id.peripheralDescriptionText);

        // A negative icon resource leaves the layout's default image in place.
        if (peripheralCard.getIconResource() > -1) {
            peripheralIconView.setImageResource(peripheralCard.getIconResource());
        }

        peripheralTitle.setText(peripheralCard.getTitle());

        // A connected peripheral shows both card detail lines. A disconnected peripheral of one of
        // the listed types shows the disconnected text on the second line and clears the first. A
        // disconnected peripheral of any other type keeps the layout's default texts.
        if (peripheral.isConnected()) {

            peripheralDetail1.setText(peripheralCard.getDetail1());
            peripheralDetail2.setText(peripheralCard.getDetail2());
        } else if (peripheral.getCard().getPeripheralType() == PeripheralType.BLUETOOTH_RING_SCANNER
                || peripheral.getCard().getPeripheralType() == PeripheralType.HEADSET
                || peripheral.getCard().getPeripheralType() == PeripheralType.PRINTER
                || peripheral.getCard().getPeripheralType() == PeripheralType.PAYMENT
                || peripheral.getCard().getPeripheralType() == PeripheralType.HANDHELD_SCANNER
                || peripheral.getCard().getPeripheralType() == PeripheralType.GENERIC)
        {
            peripheralDetail2.setText(context.getResources().getString(R.string.bluetoothPeripheralDisconnectedText));
            peripheralDetail1.setText("");
        }

        // Both tap targets call openDetail, which starts the detail activity itself.
        peripheralIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                peripheral.openDetail();
            }
        });
        peripheralDescriptionTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                peripheral.openDetail();
            }
        });

        peripheralConnectionIconView.setImageResource(peripheral.isConnected() ? R.drawable.ic_green : R.drawable.ic_red);

        return deviceCard;
    }

    /**
     * convertView is ignored, so every row is built from scratch by getCardView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCardView(position, parent);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reads the list given to the constructor, the same list object passed to the superclass. An
     * out-of-range position throws IndexOutOfBoundsException.
     */
    public Object getPeripheralAt(int position) {
        return peripherals.get(position);
    }
}
