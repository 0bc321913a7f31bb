/*
 * Drives the barcode-to-pair screen through the real activity under Robolectric. It checks the
 * screen's text and drawn bars against the adapter's MAC, the scanner plugin commands sent while
 * the screen is in front, and the Code 128 symbols the generator encodes. The bar check compares
 * two width strings: widths() turns expected symbol values into module widths through PATTERN, and
 * drawnWidths() measures black and white runs on the bitmap. Both must use the same quiet zone and
 * module width as the generator.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Barcode to pair (job 12): this device's Bluetooth MAC as a Code 128 pairing barcode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BarcodeTest {

    /**
     * These fields are static, so clearing them and dropping the shared scan-and-pair manager
     * keeps one test's peripherals and pairing state from reaching the next.
     */
    @Before
    public void reset() {
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        ScanAndPairFragment.scanAndPairManager = null;
    }

    @Test
    public void showBarcodeToPairShowsThisDevicesMacAgainAfterBack() {
        MainActivityHost host = MainActivityHost.launch();
        // Set after launch but before the click, so the barcode screen reads this address when it
        // opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        Fragment scanAndPair = host.getSupportFragmentManager().findFragmentById(R.id.frame_layout);

        host.findViewById(R.id.showbarcodetopair).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.scan_and_pair_layout) instanceof BarcodeFragment);
        assertEquals(host.getString(R.string.initial_message) + "\n00:11:22:AA:BB:CC",
                ((TextView) host.findViewById(R.id.userTextView)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) host.findViewById(R.id.btMacBarcode)).getDrawable()).getBitmap());

        // One press and release of Back brings back one new Scan & Pair tab.
        final int[] created = {0};
        // Registered only after the first tab exists, so the counter sees just the tabs created by
        // Back; false keeps it to this manager and not its child managers. The one-element array
        // lets the callback change the count.
        host.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, android.os.Bundle state) {
                if (f instanceof ScanAndPairFragment) created[0]++;
            }
        }, false);
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        assertTrue(shown instanceof ScanAndPairFragment && shown != scanAndPair);
        assertEquals(1, created[0]);

        // the new tab's privileged API arrives after the old tab released its own
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        host.findViewById(R.id.showbarcodetopair).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.initial_message) + "\n00:11:22:33:44:55",
                ((TextView) host.findViewById(R.id.userTextView)).getText().toString());
        Bitmap shownBarcode = ((BitmapDrawable) ((ImageView) host.findViewById(R.id.btMacBarcode)).getDrawable()).getBitmap();
        // Matching widths shows the barcode was drawn again from the new address, with its colons
        // removed after the leading B.
        assertEquals(widths(new BarcodeBitmapGenerator().encodeCode128("B001122334455")), drawnWidths(shownBarcode));
    }

    @Test
    public void barcodeScreenSuspendsTheScannerOnlyWhileInFront() {
        MainActivityHost host = MainActivityHost.launch();
        host.findViewById(R.id.showbarcodetopair).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUSPEND_PLUGIN", lastPluginCommand());

        // Pausing the activity resumes the plugin and resuming it suspends the plugin again, so
        // the scanner is held only while the screen shows.
        host.controller.pause();
        assertEquals("RESUME_PLUGIN", lastPluginCommand());
        host.controller.resume();
        assertEquals("SUSPEND_PLUGIN", lastPluginCommand());
    }

    /** The last scanner input plugin command sent to DataWedge. */
    private static String lastPluginCommand() {
        // Returns the value of the last broadcast that carries the plugin extra, or null if none
        // was sent.
        String last = null;
        for (android.content.Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.hasExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN")) {
                last = i.getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN");
            }
        }
        return last;
    }

    // Code 128 bar/space widths (modules) of the symbol values a pairing barcode uses.
    private static final String[] PATTERN = new String[107];
    static {
        // PATTERN is indexed by symbol value. Entries not set stay null, so widths() of any other
        // symbol would append the text null and fail the comparison.
        PATTERN[16] = "123122"; PATTERN[17] = "123221"; PATTERN[18] = "223211"; PATTERN[19] = "221132";
        PATTERN[20] = "221231"; PATTERN[21] = "213212"; PATTERN[34] = "131123"; PATTERN[35] = "131321";
        PATTERN[36] = "112313"; PATTERN[61] = "221411"; PATTERN[96] = "114311"; PATTERN[103] = "211412";
        PATTERN[106] = "2331112";
    }

    @Test
    public void barcodeIsCode128OfFnc3BAndTheMacWithItsCheckSymbol() {
        // The privileged API helper is initialised and its posted work is run before the address
        // is set and the generator is built.
        new PrivilegedApiHelper(RuntimeEnvironment.getApplication()).initialise();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        BarcodeBitmapGenerator generator = new BarcodeBitmapGenerator();

        // Start A, FNC3, "B", the twelve digits, check (2224 % 103 = 61), stop.
        byte[] symbols = generator.encodeCode128("B001122334455");
        // The check is the start value plus each symbol times its position: 103 + 1×96 + 2×34 +
        // 3×16 + … + 14×21 = 2224.
        assertArrayEquals(new byte[]{103, 96, 34, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 61, 106}, symbols);
        // With no text the array is start, FNC3, check and stop, so index 2 is the check symbol.
        assertEquals(96, generator.encodeCode128("")[2]); // empty: (103 + 96) % 103

        // The drawn bars: a quiet zone, each symbol's widths at 2 px a module, a quiet zone.
        Bitmap bitmap = generator.renderBarcode(RuntimeEnvironment.getApplication(),
                new TextView(RuntimeEnvironment.getApplication()));
        assertEquals(widths(symbols), drawnWidths(bitmap));
        // The sixteen six-width symbols add up to 11 modules each and the stop to 13, so the bars
        // span 16 × 11 + 13 = 189 modules.
        assertEquals(BarcodeBitmapGenerator.quietZoneX * 2 + 189 * 2, bitmap.getWidth());
        assertTrue(bitmap.getPixel(0, bitmap.getHeight() / 2) != Color.BLACK);
    }

    private static String widths(byte[] symbols) {
        StringBuilder expected = new StringBuilder();
        for (byte s : symbols) expected.append(PATTERN[s]);
        return expected.toString();
    }

    /** The bar and space widths (modules) drawn between the quiet zones. */
    private static String drawnWidths(Bitmap bitmap) {
        StringBuilder drawn = new StringBuilder();
        // Bars are measured along the middle row, starting just after the left quiet zone.
        int y = bitmap.getHeight() / 2, x = BarcodeBitmapGenerator.quietZoneX;
        while (x < bitmap.getWidth() - BarcodeBitmapGenerator.quietZoneX) {
            boolean black = bitmap.getPixel(x, y) == Color.BLACK;
            int start = x;
            while (x < bitmap.getWidth() && (bitmap.getPixel(x, y) == Color.BLACK) == black) x++;
            // Each pass counts one run of same-coloured pixels and divides it by the module width,
            // so a 4 px black run at 2 px a module adds 2.
            drawn.append((x - start) / BarcodeBitmapGenerator.moduleWidth);
        }
        return drawn.toString();
    }
}
