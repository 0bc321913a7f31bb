/*
 * Decides whether a calling package, given by name, passes a signature check. isCallerVerified
 * first asks PackageManager whether the caller's signature matches that of the settings package.
 * Only if it does not, verifySignatures fetches the caller's signing certificates through
 * getSignatures and compares them byte by byte against the arrays from TrustedSignatures. Every
 * failure path, including exceptions, yields false.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public class SignatureVerifier {

    private static final String TAG = "SignatureVerifier";

    private static  String settingsPackage = "com.android.settings";

    /**
     * The result starts false and becomes true only when one check passes; an exception thrown
     * during either check is logged and leaves it false.
     */
    public static boolean isCallerVerified(Context context, String callerName) {
        boolean isVerified = false;
        Log.d(TAG, "CallerName : " + callerName);
        try {
            PackageManager pm = context.getPackageManager();
            // Accept callers signed like the settings app or with one of the trusted signatures
            if (pm.checkSignatures(settingsPackage, callerName) == PackageManager.SIGNATURE_MATCH
                    || verifySignatures(pm, callerName, new TrustedSignatures().signatures)) {
                Log.d(TAG, "Caller sig verification - success ");

                isVerified = true;
            } else {
                Log.d(TAG, "Caller sig verification - fail ");
            }
        } catch (Exception e) {
            Log.d(TAG, "Caller sig verification: " + e.getMessage());
        }

        return isVerified;
    }

    /**
     * Returns false if any argument is null or the signatures cannot be read. Otherwise it returns
     * true when any signing certificate equals any expected array. The break leaves only the inner
     * loop, but verify is never reset, so a match stays true.
     */
    private static boolean verifySignatures(PackageManager pm, String packageName, byte[][] array) {
        boolean verify = false;
        if (pm != null && packageName != null && array != null) {
            try {
                Signature[] signatures = getSignatures(pm, packageName);
                if (signatures != null) {
                    for (Signature signature : signatures) {
                        for (byte[] expectedSigBytes : array) {
                            if (Arrays.equals(signature.toByteArray(), expectedSigBytes)) {
                                verify = true;
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.d(TAG, "Verify sig: " + e.getMessage());
            }
        }
        return verify;
    }

    /**
     * On Android Q and later the APK content signers are read from SigningInfo; below that the
     * older signatures field is used. Null is returned when the lookup throws, for example for a
     * package that is not installed, and verifySignatures treats that as no match.
     */
    private static Signature[] getSignatures(PackageManager pm, String packageName) {
        Signature[] sigs = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } else { // Older SDK
                sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (Exception e) {
            Log.d(TAG, "get sig array: " + e.getMessage());
        }
        return sigs;
    }
}
