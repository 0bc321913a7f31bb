/*
 * Renders each DetailItem as a row of the device_detail layout, either as a labelled value or, for
 * action items, as a full-width button. getView inflates a fresh row for each call and then sets
 * only what differs per item: the label with a colon added, a gray title for muted items, and the
 * button styling for action items. The click handler is attached only to action rows whose label
 * equals the detail_title_type string, and it calls the item's action with this adapter's context.
 */
package com.symbol.devicecentral;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class PeripheralDetailsAdapter extends ArrayAdapter<DetailItem> implements Serializable {

    private final Context context;
    private final ArrayList<DetailItem> items;

    public PeripheralDetailsAdapter(Context context, ArrayList<DetailItem> items) {
        // A resource id of -1 is passed because the overridden getView never uses ArrayAdapter's
        // default row layout.
        super(context, -1, items);
        this.context = context;
        this.items = items;
    }

    @Override
    @SuppressLint("ResourceType")
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so no color,
        // visibility or listener from an earlier item can carry over.
        View rowView = inflater.inflate(R.layout.device_detail, parent, false);
        LinearLayout regionHolder = rowView.findViewById(R.id.detail_layout);
        LinearLayout actionButtonHolder = rowView.findViewById(R.id.detail_layout2);

        final TextView regionTitle = rowView.findViewById(R.id.regionTitle);
        final TextView regionDetailText = rowView.findViewById(R.id.regionDetailText);
        TextView regionDetailTextButton = rowView.findViewById(R.id.regionDetailText2);

        regionDetailText.setTextColor(context.getResources().getColor(R.color.zebraBlack));

        // An empty label leaves the title as the layout sets it; otherwise a label such as "Model"
        // is shown as "Model:".
        if(!items.get(position).getLabel().equals("")) {
            regionTitle.setText(items.get(position).getLabel() + ":");
        }

        if(items.get(position).isMuted()){
            // Muted items get a gray title, with each color channel at 122 out of 255.
            regionTitle.setTextColor(Color.rgb(122,122,122));
        }

        if(items.get(position).isAction()){
            regionTitle.setVisibility(View.GONE);
            regionHolder.setVisibility(View.GONE);
            actionButtonHolder.setVisibility(View.VISIBLE);
            regionDetailTextButton.setText(items.get(position).getValue());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 4, 0, 4);
            regionDetailTextButton.setBackground(context.getResources().getDrawable(R.drawable.bg_listview_btn));
            regionDetailTextButton.setLayoutParams(params);
            regionDetailTextButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            regionDetailTextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.item_text));
            regionDetailTextButton.setPadding(0,20,0,20);
            // add listener only if action has to be performed
            if(items.get(position).getLabel().equals(rowView.getResources().getString(R.string.detail_title_type))) {
                regionDetailTextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is read when the row is clicked, and it selects the same item
                        // this row was built for.
                        items.get(position).getAction().launch(context);
                    }
                });
            }
        }

        // The value is also written to the plain text view for action rows, although that view's
        // holder was hidden above.
        regionDetailText.setText(items.get(position).getValue());

        return rowView;
    }


}
