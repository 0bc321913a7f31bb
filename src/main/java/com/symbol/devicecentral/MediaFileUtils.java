/*
 * Static helpers used across the app: one finds a media file's title from its metadata and falls
 * back to the file name without extensions, and others split off file extensions, show a blocking
 * error dialog, tell whether the current Android user is the primary one, copy a file, and check a
 * string against a MAC address pattern. Most failures are logged through
 * PeripheralMonitorService.log instead of being thrown.
 */
package com.symbol.devicecentral;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.FileUtils;
import android.os.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFileUtils {

    static String tag = "MediaFileUtils";

    /**
     * Reads keys 0 through 999 and keeps only METADATA_KEY_TITLE. When there is no title, or mmr
     * is null, it falls back to the file name with every extension removed; for example,
     * "song.live.mp3" with no title metadata gives "song". An exception is logged, and whatever
     * title was set so far, possibly null, is returned.
     */
    protected static String extractMediaTitle(MediaMetadataRetriever mmr, File f) {
        String title = null;
        boolean hasTitle = false;
        try {
            if (mmr != null) {
                for (int key = 0; key < 1000; key++) {
                    // The loop stops at the title key when it has a value and otherwise runs
                    // through all 1000 keys.
                    String value = mmr.extractMetadata(key);
                    if (null != value) {
                        if (key == MediaMetadataRetriever.METADATA_KEY_TITLE) {
                            hasTitle = true;
                            value = mmr.extractMetadata(key);
                            title = value;
                            break;
                        }
                    }
                }
            }
            if (!hasTitle) {
                if (f != null) {
                    title = stripExtensions(f.getName());
                }
            }
        } catch(Exception e) {
            PeripheralMonitorService.log(tag, e.getMessage());
        }
        return title;
    }

    /**
     * Returns the text after the last dot, for example "a.tar.gz" gives "gz". It returns "" when
     * there is no dot or when the only dot is the leading one, so ".nomedia" gives "". "file."
     * also gives "".
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        if(fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
            return fileName.substring(fileName.lastIndexOf(".")+1);
        else return "";
    }

    /**
     * Cuts at the last dot repeatedly until no dot remains: "a.tar.gz" becomes "a.tar" and then
     * "a", and ".nomedia" becomes "". Null and "" are returned as given.
     */
    public static String stripExtensions(final String fileTitle) {
        String filename = fileTitle;

        if (fileTitle != null && fileTitle.length() > 0) {
            while (filename.contains(".")) {
                filename = filename.substring(0, filename.lastIndexOf('.'));
            }
        }
        return filename;
    }

    /**
     * The dialog can't be cancelled, so it closes only through OK, which dismisses it and then
     * finishes the activity.
     */
    public static void showErrorDialog(final Activity activity, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static boolean isPrimaryUser(Context context) {
        boolean isPrimaryUser = true;
        // The result stays true below API 26 or without multi-user support. Otherwise serial
        // numbers 0 and 1 count as primary and any other value does not. A missing UserManager is
        // logged and also leaves the result true.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && UserManager.supportsMultipleUsers()) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if(um != null) {
                long userSerialNumber = um.getSerialNumberForUser(android.os.Process.myUserHandle());
                // Serial numbers 0 and 1 are both treated as the primary user
                if(userSerialNumber != 0 && userSerialNumber != 1)
                    isPrimaryUser = false;
            } else {
                PeripheralMonitorService.log(tag, "Unable to obtain user manager service on a device with SDK version " + Build.VERSION.SDK_INT);
            }
        }
        return isPrimaryUser;
    }

    // Copies a file from srcFile to destFile.
    public static boolean copyFile(File srcFile, File destFile) {
        // The result is true only if more than zero bytes were copied, so copying an empty file
        // returns false even when it succeeds. An IOException, including a missing source file, is
        // logged and also gives false. FileOutputStream truncates an existing destFile.
        long bytes = 0;
        FileOutputStream outStream = null;
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(srcFile);
            outStream = new FileOutputStream(destFile);

            // Copy Bytes
            bytes = FileUtils.copy(inStream, outStream);
        }
        catch(IOException e) {
            PeripheralMonitorService.log(tag, "Error in file copying : " + srcFile.getName());
        }
        finally {
            // The output stream is closed before the input stream, and a failure on either close
            // is only logged.
            try {
                if (outStream != null)
                    outStream.close();
                if (inStream != null)
                    inStream.close();
            }
            catch (IOException e) {
                PeripheralMonitorService.log(tag, "Error in file streams in file copying: " + e.getMessage());
            }
        }
        return bytes>0;
    }

    // this method returns the file Title
    public static String getMediaTitle(File file) {
        // Stays null when the file is missing or setDataSource throws. Try-with-resources releases
        // the retriever on every path.
        String title = null;
        if(file.exists()) {
            PeripheralMonitorService.log(tag, "File Exist");
            try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
                mmr.setDataSource(file.getAbsolutePath());
                title = extractMediaTitle(mmr, file);

            } catch (Exception e) {
                PeripheralMonitorService.log(tag, "Exception : " + e.getMessage());
            }
        } else
            PeripheralMonitorService.log(tag, "File doesn't exist.");
        return title;
    }

    public static boolean isMacAddress(String address) {
        if(address == null || address.isEmpty())
            return false;
        // The address is six hex byte pairs in three blocks of two. The optional colon after the
        // first pair is captured, and the back-reference makes both block separators the same. For
        // example, "AA:BB:CC:DD:EE:FF" and "aabbccddeeff" match, but "AA-BB-CC-DD-EE-FF" does not.
        // The ^ and $ anchors make find() test the whole string.
        Pattern macPattern = Pattern.compile("^(?:[0-9A-Fa-f]{2}([:]?)[0-9A-Fa-f]{2})(?:(?:\\1)(?:[0-9A-Fa-f]{2}([:]?)[0-9A-Fa-f]{2})){2}$");
        Matcher matcher = macPattern.matcher(address);
        return matcher.find();
    }
}
