/*
 * Shows a barcode bitmap produced by BarcodeBitmapGenerator, which is also given the user text
 * view, and lets the back key swap the content for a new ScanAndPairFragment. DataWedgeHelper's
 * suspend call runs in onResume and its resume call runs in onPause, so the two calls bracket the
 * time this screen is in front. Building the view also sets ScanAndPairFragment.pairingCancelled
 * to true.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class BarcodeFragment extends Fragment  {


    /**
     * Filled in onCreate from the fragment's argument bundle.
     */
    private String firstArg;
    private String secondArg;

    private FragmentListener fragmentListener;



    @Override
    public void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getContext());

    }

    @Override
    public void onPause() {
        super.onPause();
        DataWedgeHelper.sendResumePlugin(getContext());
    }
    /**
     * Stored by onAttach and handed to the barcode generator in onCreateView.
     */
    private Context context;

    public BarcodeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The host must be an AppCompatActivity with a support action bar. This screen shows the
        // up arrow, while the device and peripherals screens hide it.
        View view = inflater.inflate(R.layout.barcode, container, false);

        BarcodeBitmapGenerator barcodeBitmapGenerator = new BarcodeBitmapGenerator();
        ImageView barcodeImageView = view.findViewById(R.id.btMacBarcode);
        barcodeImageView.setBackgroundColor(Color.WHITE);
        TextView userTextView = view.findViewById(R.id.userTextView);
        // context is set in onAttach(Context), which must run first. A null bitmap leaves only the white
        // background.
        Bitmap barcodeBitmap = barcodeBitmapGenerator.renderBarcode(context,userTextView);

        if (barcodeBitmap != null) {
            barcodeImageView.setImageBitmap(barcodeBitmap);
        }
        // Focus is taken so the key listener below receives the back key. Without
        // focusable-in-touch-mode, the view could not hold focus on a touch screen and would miss
        // those key events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // On the back key's press (not its release) replaces the frame_layout content with a
                // new ScanAndPairFragment and consumes the event. Other keys and events pass through.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
                    FragmentTransaction fTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fTransaction.replace(R.id.frame_layout, ScanAndPairFragment.newInstance());
                    fTransaction.commit();

                    return true;
                }

                return false;
            }
        } );

        // Set each time the view is built, after the key listener is in place, so
        // ScanAndPairFragment finds pairingCancelled true whenever this screen has been shown.
        ScanAndPairFragment.pairingCancelled = true;
        return view;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only when getArguments() returns a bundle. Missing keys leave the fields null.
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so no listener reference outlives the attachment.
        fragmentListener = null;
    }

    public interface FragmentListener {

    }

}
