/*
 * Draws a barcode of this device's Bluetooth address as a bitmap and shows the address as text in
 * a given view. renderBarcode parses the Android release string to choose where the address comes
 * from and writes the message to the TextView. It then passes "B" plus the colon-free address to
 * encodeCode128, which returns symbol values framed by two start values, a check value and a stop
 * value. Each value indexes a row of patternTable, whose bar widths are painted black onto a wide
 * scratch bitmap that is then cropped to the drawn width and also kept in a static field shared by
 * every instance.
 */
package com.symbol.devicecentral;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

/**
 * This class is used to create a barcode of this device's Bluetooth address.
 */
public class BarcodeBitmapGenerator {
    public static String logTag = "CreateBarCode";
    // Special symbols
    public static byte startCodeB = (byte) 0x67;
    public static byte startCodeC = (byte) 0x60;
    /**
     * Index 106 is the last row of patternTable and the only row with a nonzero seventh width, so
     * the stop symbol is 13 modules wide instead of 11.
     */
    public static byte stopCode = (byte) 0x6A;

    /**
     * Blank pixels left before the first bar and after the last. Drawing starts at this offset,
     * and the same amount is added again when cropping.
     */
    public static int quietZoneX = 25;
    public static int moduleWidth = 2;
    public static int barcodeHeight = 150;
    /**
     * Rows left blank at the top and bottom; with a 150-px height, the bars run from y 10 through
     * y 139.
     */
    public static int quietMargin = 10;
    private static Bitmap barcodeBitmap;

    /**
     * Null on a device without Bluetooth, in which case renderBarcode returns null before touching
     * the text view.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Kept between calls on the same instance, so when the pre-6.0 path gets a null address from
     * the adapter, the address from an earlier call is reused.
     */
    private String macAddress;

    protected BarcodeBitmapGenerator() {
    }

    /**
     * Encode barcode dictionary
     * bar: number of dark modules
     * space: number of light modules
     * remaining: just to make array with 8 elements
     */
    public static int[][] patternTable =
            {
                    {2, 1, 2, 2, 2, 2, 0, 0},
                    {2, 2, 2, 1, 2, 2, 0, 0},
                    {2, 2, 2, 2, 2, 1, 0, 0},
                    {1, 2, 1, 2, 2, 3, 0, 0},
                    {1, 2, 1, 3, 2, 2, 0, 0},
                    {1, 3, 1, 2, 2, 2, 0, 0},
                    {1, 2, 2, 2, 1, 3, 0, 0},
                    {1, 2, 2, 3, 1, 2, 0, 0},
                    {1, 3, 2, 2, 1, 2, 0, 0},
                    {2, 2, 1, 2, 1, 3, 0, 0},
                    {2, 2, 1, 3, 1, 2, 0, 0},
                    {2, 3, 1, 2, 1, 2, 0, 0},
                    {1, 1, 2, 2, 3, 2, 0, 0},
                    {1, 2, 2, 1, 3, 2, 0, 0},
                    {1, 2, 2, 2, 3, 1, 0, 0},
                    {1, 1, 3, 2, 2, 2, 0, 0},
                    {1, 2, 3, 1, 2, 2, 0, 0},
                    {1, 2, 3, 2, 2, 1, 0, 0},
                    {2, 2, 3, 2, 1, 1, 0, 0},
                    {2, 2, 1, 1, 3, 2, 0, 0},
                    {2, 2, 1, 2, 3, 1, 0, 0},
                    {2, 1, 3, 2, 1, 2, 0, 0},
                    {2, 2, 3, 1, 1, 2, 0, 0},
                    {3, 1, 2, 1, 3, 1, 0, 0},
                    {3, 1, 1, 2, 2, 2, 0, 0},
                    {3, 2, 1, 1, 2, 2, 0, 0},
                    {3, 2, 1, 2, 2, 1, 0, 0},
                    {3, 1, 2, 2, 1, 2, 0, 0},
                    {3, 2, 2, 1, 1, 2, 0, 0},
                    {3, 2, 2, 2, 1, 1, 0, 0},
                    {2, 1, 2, 1, 2, 3, 0, 0},
                    {2, 1, 2, 3, 2, 1, 0, 0},
                    {2, 3, 2, 1, 2, 1, 0, 0},
                    {1, 1, 1, 3, 2, 3, 0, 0},
                    {1, 3, 1, 1, 2, 3, 0, 0},
                    {1, 3, 1, 3, 2, 1, 0, 0},
                    {1, 1, 2, 3, 1, 3, 0, 0},
                    {1, 3, 2, 1, 1, 3, 0, 0},
                    {1, 3, 2, 3, 1, 1, 0, 0},
                    {2, 1, 1, 3, 1, 3, 0, 0},
                    {2, 3, 1, 1, 1, 3, 0, 0},
                    {2, 3, 1, 3, 1, 1, 0, 0},
                    {1, 1, 2, 1, 3, 3, 0, 0},
                    {1, 1, 2, 3, 3, 1, 0, 0},
                    {1, 3, 2, 1, 3, 1, 0, 0},
                    {1, 1, 3, 1, 2, 3, 0, 0},
                    {1, 1, 3, 3, 2, 1, 0, 0},
                    {1, 3, 3, 1, 2, 1, 0, 0},
                    {3, 1, 3, 1, 2, 1, 0, 0},
                    {2, 1, 1, 3, 3, 1, 0, 0},
                    {2, 3, 1, 1, 3, 1, 0, 0},
                    {2, 1, 3, 1, 1, 3, 0, 0},
                    {2, 1, 3, 3, 1, 1, 0, 0},
                    {2, 1, 3, 1, 3, 1, 0, 0},
                    {3, 1, 1, 1, 2, 3, 0, 0},
                    {3, 1, 1, 3, 2, 1, 0, 0},
                    {3, 3, 1, 1, 2, 1, 0, 0},
                    {3, 1, 2, 1, 1, 3, 0, 0},
                    {3, 1, 2, 3, 1, 1, 0, 0},
                    {3, 3, 2, 1, 1, 1, 0, 0},
                    {3, 1, 4, 1, 1, 1, 0, 0},
                    {2, 2, 1, 4, 1, 1, 0, 0},
                    {4, 3, 1, 1, 1, 1, 0, 0},
                    {1, 1, 1, 2, 2, 4, 0, 0},
                    {1, 1, 1, 4, 2, 2, 0, 0},
                    {1, 2, 1, 1, 2, 4, 0, 0},
                    {1, 2, 1, 4, 2, 1, 0, 0},
                    {1, 4, 1, 1, 2, 2, 0, 0},
                    {1, 4, 1, 2, 2, 1, 0, 0},
                    {1, 1, 2, 2, 1, 4, 0, 0},
                    {1, 1, 2, 4, 1, 2, 0, 0},
                    {1, 2, 2, 1, 1, 4, 0, 0},
                    {1, 2, 2, 4, 1, 1, 0, 0},
                    {1, 4, 2, 1, 1, 2, 0, 0},
                    {1, 4, 2, 2, 1, 1, 0, 0},
                    {2, 4, 1, 2, 1, 1, 0, 0},
                    {2, 2, 1, 1, 1, 4, 0, 0},
                    {4, 1, 3, 1, 1, 1, 0, 0},
                    {2, 4, 1, 1, 1, 2, 0, 0},
                    {1, 3, 4, 1, 1, 1, 0, 0},
                    {1, 1, 1, 2, 4, 2, 0, 0},
                    {1, 2, 1, 1, 4, 2, 0, 0},
                    {1, 2, 1, 2, 4, 1, 0, 0},
                    {1, 1, 4, 2, 1, 2, 0, 0},
                    {1, 2, 4, 1, 1, 2, 0, 0},
                    {1, 2, 4, 2, 1, 1, 0, 0},
                    {4, 1, 1, 2, 1, 2, 0, 0},
                    {4, 2, 1, 1, 1, 2, 0, 0},
                    {4, 2, 1, 2, 1, 1, 0, 0},
                    {2, 1, 2, 1, 4, 1, 0, 0},
                    {2, 1, 4, 1, 2, 1, 0, 0},
                    {4, 1, 2, 1, 2, 1, 0, 0},
                    {1, 1, 1, 1, 4, 3, 0, 0},
                    {1, 1, 1, 3, 4, 1, 0, 0},
                    {1, 3, 1, 1, 4, 1, 0, 0},
                    {1, 1, 4, 1, 1, 3, 0, 0},
                    {1, 1, 4, 3, 1, 1, 0, 0},
                    {4, 1, 1, 1, 1, 3, 0, 0},
                    {4, 1, 1, 3, 1, 1, 0, 0},
                    {1, 1, 3, 1, 4, 1, 0, 0},
                    {1, 1, 4, 1, 3, 1, 0, 0},
                    {3, 1, 1, 1, 4, 1, 0, 0},
                    {4, 1, 1, 1, 3, 1, 0, 0},
                    {2, 1, 1, 4, 1, 2, 0, 0},
                    {2, 1, 1, 2, 1, 4, 0, 0},
                    {2, 1, 1, 2, 3, 2, 0, 0},
                    {2, 3, 3, 1, 1, 1, 2, 0},
            };

    /**
     * This method creates a barcode of this device's Bluetooth address.
     * The encoded data is "B" followed by the address without colons,
     * framed by two start codes, a check digit and a stop code.
     * @param context ApplicationContext
     * @param barcodeIdTextView text view that shows the message and the address
     * @return Barcode Bitmap, or null without a Bluetooth adapter
     */
     public Bitmap renderBarcode(Context context, TextView barcodeIdTextView) {
        String versionPrefix;
        Bitmap barcodeBitmap;
        String header = "";
        // Stays 1 when the release string is empty or does not parse, which sends the code down
        // the pre-6.0 branch.
        float androidVersion = 1;

        if (mBluetoothAdapter == null) {
            return null;
        }try {

            StringBuilder androidVer = new StringBuilder();
            // Only the first two characters are parsed: "10" gives 10.0, "8.1.0" gives "8." and so
            // 8.0, and "7" gives 7.0. An empty string makes Float.valueOf throw, and the catch
            // absorbs the exception.
            if (Build.VERSION.RELEASE.length() > 0) {
                Log.d(logTag, "### Android version string " + Build.VERSION.RELEASE);
                if (Build.VERSION.RELEASE.length() == 1) {
                    versionPrefix = Build.VERSION.RELEASE.substring(0, 1);
                    androidVer.append(versionPrefix);
                } else if (Build.VERSION.RELEASE.length() > 1) {
                    versionPrefix = Build.VERSION.RELEASE.substring(0, 2);
                    androidVer.append(versionPrefix);
                }
            }
            androidVersion = Float.valueOf(androidVer.toString());
        } catch (Exception ex) {
            Log.e(logTag, "error get api version" + ex.getMessage());
        }

        // Below 6.0, the adapter's own address is used, upper-cased with a fixed locale so the
        // result does not depend on the device language. From 6.0 on, the address comes from
        // DeviceInfo instead.
        if (androidVersion < 6.0) {
            Log.d(logTag, "api version is KitKat/Lollipop " + androidVersion);
            if (null != mBluetoothAdapter.getAddress()) {
                macAddress = mBluetoothAdapter.getAddress().toUpperCase(Locale.ENGLISH);
            }
        } else if (androidVersion >= 6.0){
                    Log.d(logTag, "api version is Marshmellow or higher" + androidVersion);
                    macAddress = DeviceInfo.getBluetoothAddress();
        }

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(context.getString(R.string.initial_message));
        if (macAddress != null) {
            messageBuilder.append( "\n" ).append(macAddress);
        }
        barcodeIdTextView.setText(messageBuilder.toString());

        // With no address, the header stays empty and the barcode still carries the start, check
        // and stop symbols.
        if (macAddress != null) {
            // Prefix the address with "B"
            header = "B" + macAddress.replaceAll(":", "");
        }
        byte[] encodedBarcode = this.encodeCode128(header);

        // The scratch canvas is wider than an address barcode needs. A 13-character header draws
        // 16 symbols at 22 px each plus a 26-px stop, so the bars end at 25 + 378 = 403 and the
        // crop keeps 428 px. The drawn width plus both quiet zones must stay within 1500 px, or
        // the crop below throws.
        barcodeBitmap = Bitmap.createBitmap(1500, barcodeHeight, Bitmap.Config.ARGB_8888);

        int currentOffset = quietZoneX;
        // draw the bars of each symbol
        for (int i = 0; i < encodedBarcode.length; i++) {
            // convert the barcode bytes into images
            int code = encodedBarcode[i];

            // Each table row holds four bar/space pairs. The stride of 2 reads bar widths at even
            // indexes and the following space at odd indexes, and zero pairs add no width.
            for (int j = 0; j < 8; j += 2) {
                int barWidth = (patternTable[code][j] * moduleWidth);
                int spaceWidth = (patternTable[code][j + 1] * moduleWidth);

                if (barWidth > 0) {
                    for (int x = currentOffset; x < currentOffset + barWidth; x++) {
                        // Only bars are painted; spaces are the pixels left as created, and the
                        // offset still advances past them.
                        for (int y = quietMargin; y < barcodeHeight - quietMargin; y++) {
                            barcodeBitmap.setPixel(x, y, Color.BLACK);
                        }
                    }
                }
                currentOffset += barWidth + spaceWidth;
            }
        }
        int barcodeWidth = currentOffset;
        barcodeWidth += quietZoneX;
        // The crop keeps columns from 0 to the end of the trailing quiet zone, so both quiet zones
        // survive.
        barcodeBitmap = Bitmap.createBitmap(barcodeBitmap, 0, 0, barcodeWidth, barcodeHeight);
        BarcodeBitmapGenerator.barcodeBitmap = barcodeBitmap;
        return barcodeBitmap;
    }
    /**
     * Returns one byte per symbol value: two start values, each character minus 32, a check value,
     * then the stop value, so the array is always four longer than str. The values are
     * patternTable row indexes; for the uppercase hex digits and "B" used here, they fall between
     * 16 and 38.
     */
    public byte[] encodeCode128(String str) {
        // room for two start codes, the check digit and the stop code
        byte[] charData = new byte[str.length() + 4];

        // Start with StartCodeB always
        charData[0] = startCodeB;

        // Start with StartCodeC second on
        charData[1] = startCodeC;

        // Add string contents
        for (int i = 0; i < str.length(); i++) {
            charData[i + 2] = (byte) (str.charAt(i) - 32);
        }

        // The first value carries weight 1 and each later value its position. With an empty
        // string, the sum is 103 + 96 * 1 = 199, and 199 mod 103 gives a check value of 96.
        int checkDigitSum = charData[0]; // sum with first value

        // We now calculate the checkdigit based on all elements sums * position
        for (int i = 1; i < charData.length - 2; i++) {
            // The loop stops before the check slot, which is still zero, and before the stop slot,
            // so only the start and data values are weighted.
            checkDigitSum += (charData[i] * i);
        }

        // now do mod 103
        checkDigitSum = (checkDigitSum % 103);

        // Mod 103 keeps the value between 0 and 102, which fits in a byte and indexes a valid
        // table row.
        charData[charData.length - 2] = (byte) checkDigitSum;

        // now add the stop code
        charData[charData.length - 1] = stopCode;

        return charData;
    }
}
