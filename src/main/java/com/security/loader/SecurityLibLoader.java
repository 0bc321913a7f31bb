/*
 * Checks that a native security library, shipped with the device or with the app, carries a valid
 * signature before it is loaded into the process. initialize must be called first. It stores the
 * Context and asks a system property whether the feature is enabled. It then picks a library file
 * and a signature asset based on the app type, the board and which files exist, and reads both
 * into static byte arrays. verifyAndLoad checks those bytes against the public key of the embedded
 * certificate and, only if the check passes, loads a library from a directory chosen by similar
 * rules. The library files, byte arrays and result flags are static, so every instance shares them
 * and they persist between calls; only the Context belongs to one instance.
 */
package com.security.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * An instance is usable only after initialize has stored its Context, because isSystemApp and
 * isOutsideVendor read that field.
 */
public class SecurityLibLoader {

    private static String logTag = "AcmeSec";
    private static String assetsDir = "assets";
    private static String sysCertName = "signatureCerSys.pem";
    private static String pieCertName = "signatureCerForPie.pem";
    private static String hwkCertName = "signatureCerSysHwk.pem";
    private static String qCertName = "signatureCerForQ.pem";
    private static String securityLibName = "libZebraSecurity.so";
    private static String genericLibName = "libGenSymbolSecurity.so";
    private static String qSecurityLibName = "libQZebraSecurity.so";

    /**
     * Fixed paths under /data/system, used in place of the asset library when a non-system app
     * sees calling uid 1000; wherever they are used, the Q-named path is tried first.
     */
    private static String sideloadQLibPath = "/data/system/libQZebraSecurity.so";
    private static String sideloadLibPath = "/data/system/libZebraSecurity.so";
    private static String systemLibDir = "/system/lib64";
    private static String vendorLibDir = "/vendor/lib64";
    /**
     * Bytes read from a certificate-named asset and passed as the signature value to
     * Signature.verify; null if reading failed.
     */
    private static byte[] signatureBytes;
    /**
     * Contents of the chosen library file or asset, which is the data the signature covers.
     */
    private static byte[] libBytes;
    /**
     * Filled only when initialize extracted the asset library, by reading the extracted copy back;
     * verifyAndLoad compares it with libBytes before loading that copy.
     */
    private static byte[] extractedLibBytes;
    /**
     * File handles built in initialize for system apps; verifyAndLoad calls exists on them on the
     * system path, so initialize must set them before it runs.
     */
    private static File vendorQLibFile;
    private static File vendorLibFile;
    private static File vendorGenericLibFile;
    private static File systemQLibFile;
    private static File systemLibFile;
    private static File systemGenericLibFile;
    private static File sideloadQLibFile;
    private static File sideloadLibFile;
    private static InputStream certStream;

    /**
     * Last result of the signature check, recorded whether or not a library then loaded.
     */
    private static boolean signatureValid;
    private static byte[] pendingBytes;
    /**
     * Value that verifyAndLoad returns after a passed check: true only when one of its load calls
     * ran without throwing.
     */
    private static boolean authenticated;
    private static boolean libLoaded;
    /**
     * Copy of the asset library in the app's private directory; initialize deletes it again once
     * verifyAndLoad returns.
     */
    private static File extractedLibFile;
    private static InputStream libStream;

    /**
     * Copies in to dst in 1024-byte chunks and closes both streams; the loop ends when read
     * returns 0 or -1. Any exception is printed and swallowed, so initialize carries on and reads
     * back whatever reached the file.
     */
    private void copyStream(InputStream in, File dst) {
        OutputStream out;
        try {
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when sourceDir is null or lacks the /vendor/ prefix. It returns false when
     * sourceDir starts with /vendor/ or when the package lookup throws, and that false sends
     * verifyAndLoad to the vendor search order. It reads the context field, so initialize must run
     * first.
     */
    private boolean isOutsideVendor() {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (applicationInfo.sourceDir == null || !applicationInfo.sourceDir.startsWith("/vendor/"))
                return true;
            else
                return false;
        } catch (Exception exp) {
            Log.e(logTag, "Package info not available");
            return false;
        }
    }

    /**
     * Returns true only when the signature over libBytes checks out against the embedded
     * certificate and a library then loads. isSysApk must match the value initialize used, because
     * it selects both the file handles consulted here and the load directories.
     */
    private boolean verifyAndLoad(Context context, boolean isSysApk) {
        boolean verify = false;
        X509Certificate cert;
        try {
            // Decodes the embedded Base64 text into an X.509 certificate. The signature algorithm
            // comes from the certificate itself, so its key and algorithm must match how the
            // library was signed.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            byte[] decodedObject = Base64.decode(encodedCertificate, Base64.DEFAULT);
            cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(decodedObject));
            Signature sig = Signature.getInstance(cert.getSigAlgName());
            sig.initVerify(cert);
            // A null libBytes, left by a failed read, throws here and ends in the outer catch with
            // false.
            sig.update(libBytes);
            verify = sig.verify(signatureBytes);
            signatureValid = verify;
            // A failed check returns before any load, leaving authenticated and libLoaded
            // unchanged.
            if (verify == false) {
                Log.i(logTag, "Signature Verification Failed..!!");
                return verify;
            }
            try {
                if (isSysApk) {
                    // System apps outside /vendor/ search only /system/lib64, in the order
                    // Q-named, standard, generic; if none of these exists, nothing loads and
                    // authenticated becomes false.
                    if (isOutsideVendor()) {
                        if (systemQLibFile.exists()) {
                            System.load(systemLibDir + "/" + qSecurityLibName);
                            libLoaded = true;
                        } else if (systemLibFile.exists()) {
                            System.load(systemLibDir + "/" + securityLibName);
                            libLoaded = true;
                        } else if (systemGenericLibFile.exists()) {
                            System.load(systemLibDir + "/" + genericLibName);
                            libLoaded = true;
                        }
                    } else {
                        // Vendor apps try the three vendor names first, then fall back to the
                        // generic library in the system directory.
                        if (vendorQLibFile.exists()) {
                            System.load(vendorLibDir + "/" + qSecurityLibName);
                            libLoaded = true;
                        } else if (vendorLibFile.exists()) {
                            System.load(vendorLibDir + "/" + securityLibName);
                            libLoaded = true;
                        } else if (vendorGenericLibFile.exists()) {
                            System.load(vendorLibDir + "/" + genericLibName);
                            libLoaded = true;
                        } else if (systemGenericLibFile.exists()) {
                            System.load(systemLibDir + "/" + genericLibName);
                            libLoaded = true;
                        }
                    }
                } else {
                    // 1000 is the system uid
                    if (Binder.getCallingUid() == 1000) {
                        Log.i(logTag, "calling from a side loaded pl signed system shared uid app");
                        sideloadQLibFile = new File(sideloadQLibPath);
                        sideloadLibFile = new File(sideloadLibPath);
                        if (sideloadQLibFile.exists()) {
                            System.load(sideloadQLibPath);
                            libLoaded = true;
                        } else if (sideloadLibFile.exists()) {
                            System.load(sideloadLibPath);
                            libLoaded = true;
                        }
                    } else if (Arrays.equals(libBytes, extractedLibBytes)) {
                        System.load(context.getDir(assetsDir, Context.MODE_PRIVATE).getAbsolutePath() + "/" + securityLibName);
                        libLoaded = true;
                    }
                }
                // libLoaded is static and never reset here, so once any call has loaded a library,
                // a later call that passes the check also reports success.
                if (libLoaded) {
                    authenticated = true;
                    Log.i(logTag, "Authentication Pass..!! ");
                } else
                    authenticated = false;
            } catch (UnsatisfiedLinkError error) {
                error.printStackTrace();
                Log.e(logTag, "SS library loading failed..!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        verify = authenticated;
        return verify;
    }

    /**
     * Sizes the array from available() and fills it with a single read call; a null stream or any
     * read error is logged and gives null.
     */
    private synchronized byte[] readBytes(InputStream isStream) {
        byte[] bytes = null;
        try {
            bytes = new byte[isStream.available()];
            isStream.read(bytes);
        } catch (Exception e2) {
            Log.e(logTag, "Certificate reading  failed !!");
            return null;
        }
        return bytes;
    }


    /**
     * True only for a preinstalled system app whose flags lack 0x80; a failed package lookup
     * counts as not a system app. It reads the context field that initialize sets.
     */
    private boolean isSystemApp() {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // 0x80: system app that has been updated
                if ((applicationInfo.flags & 0x80) == 0) {
                    return true;
                }
            }
        } catch (Exception exp) {
            Log.e(logTag, "Package info not available");
        }
        return false;
    }


    /**
     * Reads a system property by reflection on SystemProperties.get(String). Only the exact string
     * "true" enables the signed-load path, and any reflection failure is printed and treated as
     * unsupported.
     */
    private boolean isSsSupported() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            boolean isSupported = String.valueOf(get.invoke(null, "ro.symbol.osx.ss_support")).equals("true");
            if (isSupported) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When the property is set, returns the outcome of verifyAndLoad; otherwise it returns the
     * result of loading the generic library by name. Any exception while choosing or reading files
     * returns false before verification starts.
     */
    public boolean initialize(Context context) {
        // Must come first, because isSystemApp and isOutsideVendor read this field.
        this.context = context;
        boolean result = true;
        if (isSsSupported()) {
            boolean isSysPackage = isSystemApp();
            try {
                if (isSysPackage) {
                    systemQLibFile = new File(systemLibDir + "/" + qSecurityLibName);
                    systemLibFile = new File(systemLibDir + "/" + securityLibName);
                    systemGenericLibFile = new File(systemLibDir + "/" + genericLibName);
                    vendorQLibFile = new File(vendorLibDir + "/" + qSecurityLibName);
                    vendorLibFile = new File(vendorLibDir + "/" + securityLibName);
                    vendorGenericLibFile = new File(vendorLibDir + "/" + genericLibName);
                    // On boards whose name contains this substring, the generic system library is
                    // checked with its own certificate asset, whatever other files exist. If that
                    // library is absent, FileInputStream throws and the call returns false.
                    if (String.valueOf(Build.BOARD).contains("msm8937")) {
                        certStream = context.getAssets().open(hwkCertName);
                        libStream = new FileInputStream(systemGenericLibFile);
                    } else if (systemQLibFile.exists() || vendorQLibFile.exists()) {
                        if (systemQLibFile.exists()) {
                            libStream = new FileInputStream(systemQLibFile);
                        } else if (vendorQLibFile.exists()) {
                            libStream = new FileInputStream(vendorQLibFile);
                        }
                        // If the Q certificate asset is absent, the check falls back to a standard
                        // library with the pie certificate. With no standard library present, the
                        // Q library stays selected but is checked against the pie certificate.
                        try {
                            certStream = context.getAssets().open(qCertName);
                        } catch (FileNotFoundException efe) {
                            if (systemLibFile.exists()) {
                                libStream.close();
                                libStream = new FileInputStream(systemLibFile);
                            } else if (vendorLibFile.exists()) {
                                libStream.close();
                                libStream = new FileInputStream(vendorLibFile);
                            }
                            certStream = context.getAssets().open(pieCertName);
                        }
                    } else if (systemLibFile.exists() || vendorLibFile.exists()) {
                        if (systemLibFile.exists()) {
                            libStream = new FileInputStream(systemLibFile);
                        } else if (vendorLibFile.exists()) {
                            libStream = new FileInputStream(vendorLibFile);
                        }
                        certStream = context.getAssets().open(pieCertName);
                    } else if (systemGenericLibFile.exists() || vendorGenericLibFile.exists()) {
                        if (systemGenericLibFile.exists()) {
                            libStream = new FileInputStream(systemGenericLibFile);
                        } else if (vendorGenericLibFile.exists()) {
                            libStream = new FileInputStream(vendorGenericLibFile);
                        }
                        certStream = context.getAssets().open(sysCertName);
                    }
                } else {
                    // Non-system apps verify the library bundled in assets against the pie
                    // certificate.
                    certStream = context.getAssets().open(pieCertName);
                    libStream = context.getAssets().open(securityLibName);

                }
                // Both arrays come from the streams chosen above; the sideload branch below reads
                // them again from the /data/system library it opens.
                libBytes = readBytes(libStream);
                signatureBytes = readBytes(certStream);
                if (!isSysPackage) {
                    if (Binder.getCallingUid() == 1000) {
                        sideloadQLibFile = new File(sideloadQLibPath);
                        sideloadLibFile = new File(sideloadLibPath);
                        // Once the uid matches, the asset streams are no longer needed, because
                        // both arrays are read again from the sideload library below.
                        certStream.close();
                        libStream.close();
                        if (sideloadQLibFile.exists()) {
                            // Prefers the Q-named sideload library with the Q certificate. If the
                            // Q certificate asset is missing, it switches to the standard sideload
                            // library and the pie certificate, provided that file exists.
                            try {
                                libStream = new FileInputStream(sideloadQLibFile);
                                certStream = context.getAssets().open(qCertName);
                            } catch (FileNotFoundException efe) {
                                if (sideloadLibFile.exists()) {
                                    libStream.close();
                                    libStream = new FileInputStream(sideloadLibFile);
                                    certStream = context.getAssets().open(pieCertName);
                                }
                            }
                        } else if (sideloadLibFile.exists()) {
                            libStream = new FileInputStream(sideloadLibFile);
                            certStream = context.getAssets().open(pieCertName);
                        }
                        // verifyAndLoad loads a /data/system library here, so the signature is
                        // checked over that library, not the asset one.
                        libBytes = readBytes(libStream);
                        signatureBytes = readBytes(certStream);
                    } else {
                        // Other non-system apps need the asset library as a real file for
                        // System.load, so it is copied into the app's private assets directory.
                        extractedLibFile = new File(context.getDir(assetsDir, Context.MODE_PRIVATE), securityLibName);
                        if (!extractedLibFile.exists()) {
                            // readBytes consumed the first asset stream, so a fresh one is opened
                            // for the copy.
                            libStream.close();
                            libStream = context.getAssets().open(securityLibName);
                            extractedLibFile.createNewFile();
                            copyStream(libStream, extractedLibFile);
                            // copyStream closed the asset stream, so the copy is reopened and read
                            // back; verifyAndLoad then compares it byte for byte with the checked
                            // asset bytes.
                            libStream = new FileInputStream(extractedLibFile);
                            extractedLibBytes = readBytes(libStream);
                        }
                    }
                }
                // Closes the streams still held on whichever path was taken; on the extraction
                // path, libStream is the stream over the extracted copy.
                certStream.close();
                libStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
            // Runs only once the bytes are in memory; on the system path it also depends on the
            // file handles built above.
            result = verifyAndLoad(context, isSysPackage);
            // The private copy is removed whatever the outcome, so the next call extracts it again
            // and refreshes extractedLibBytes.
            if (extractedLibFile != null && extractedLibFile.exists())
                extractedLibFile.delete();
        } else {
            try {
                // loadLibrary maps this name to libGenSymbolSecurity.so on the library search
                // path.
                System.loadLibrary("GenSymbolSecurity");
            } catch (Error e) {
                // A dlopen failure is read as the library being present but not loadable from this
                // app, and still counts as success; any other Error returns false.
                if (e.getMessage().contains("dlopen failed")) {
                    Log.e(logTag, "Authentic device but sys lib can not load from sideloaded app!! ");
                    result = true;
                } else {
                    result = false;
                    Log.e(logTag, "Non Acme Device!! ");
                }
            }
        }
        return result;
    }

    /**
     * Per instance, unlike every other field; only initialize sets it.
     */
    private Context context;
    /**
     * Base64 text stored as character codes. verifyAndLoad decodes it with Base64.DEFAULT and
     * parses the result as the X.509 certificate whose public key checks every library signature.
     */
    public final static byte[] encodedCertificate = {
            77, 73, 73, 69, 65, 122, 67, 67, 65, 117, 117, 103, 65, 119, 73, 66, 65, 103, 73, 74, 65, 79, 113, 101, 82, 114,
            65, 85, 83, 117, 78, 107, 77, 65, 48, 71, 67, 83, 113, 71, 83, 73, 98, 51, 68, 81, 69, 66, 67,
            119, 85, 65, 77, 73, 71, 88, 77, 81, 115, 119, 67, 81, 89, 68, 86, 81, 81, 71, 69, 119, 74,
            86, 85, 122, 69, 76, 77, 65, 107, 71, 65, 49, 85, 69, 67, 65, 119, 67, 84, 108, 107, 120, 69,
            122, 65, 82, 66, 103, 78, 86, 66, 65, 99, 77, 67, 107, 104, 118, 98, 72, 82, 122, 100, 109,
            108, 115, 98, 71, 85, 120, 71, 122, 65, 90, 66, 103, 78, 86, 66, 65, 111, 77, 69, 108, 112,
            108, 89, 110, 74, 104, 73, 70, 82, 108, 89, 50, 104, 117, 98, 50, 120, 118, 90, 50, 108, 108,
            99, 122, 69, 112, 77, 67, 99, 71, 65, 49, 85, 69, 67, 119, 119, 103, 82, 87, 53, 48, 90, 88,
            74, 119, 99, 109, 108, 122, 90, 83, 66, 87, 97, 88, 78, 112, 89, 109, 108, 115, 97, 88, 82,
            53, 73, 67, 89, 103, 84, 87, 57, 105, 97, 87, 120, 112, 100, 72, 107, 120, 72, 106, 65, 99,
            66, 103, 78, 86, 66, 65, 77, 77, 70, 86, 112, 108, 89, 110, 74, 104, 73, 70, 78, 53, 98, 87,
            74, 118, 98, 67, 66, 84, 90, 87, 78, 49, 99, 109, 108, 48, 101, 84, 65, 101, 70, 119, 48,
            120, 79, 84, 65, 120, 77, 84, 69, 121, 77, 68, 77, 122, 77, 106, 70, 97, 70, 119, 48, 48,
            78, 106, 65, 49, 77, 106, 107, 121, 77, 68, 77, 122, 77, 106, 70, 97, 77, 73, 71, 88, 77,
            81, 115, 119, 67, 81, 89, 68, 86, 81, 81, 71, 69, 119, 74, 86, 85, 122, 69, 76, 77, 65,
            107, 71, 65, 49, 85, 69, 67, 65, 119, 67, 84, 108, 107, 120, 69, 122, 65, 82, 66, 103, 78,
            86, 66, 65, 99, 77, 67, 107, 104, 118, 98, 72, 82, 122, 100, 109, 108, 115, 98, 71, 85, 120,
            71, 122, 65, 90, 66, 103, 78, 86, 66, 65, 111, 77, 69, 108, 112, 108, 89, 110, 74, 104, 73,
            70, 82, 108, 89, 50, 104, 117, 98, 50, 120, 118, 90, 50, 108, 108, 99, 122, 69, 112, 77, 67,
            99, 71, 65, 49, 85, 69, 67, 119, 119, 103, 82, 87, 53, 48, 90, 88, 74, 119, 99, 109, 108,
            122, 90, 83, 66, 87, 97, 88, 78, 112, 89, 109, 108, 115, 97, 88, 82, 53, 73, 67, 89, 103,
            84, 87, 57, 105, 97, 87, 120, 112, 100, 72, 107, 120, 72, 106, 65, 99, 66, 103, 78, 86, 66,
            65, 77, 77, 70, 86, 112, 108, 89, 110, 74, 104, 73, 70, 78, 53, 98, 87, 74, 118, 98, 67,
            66, 84, 90, 87, 78, 49, 99, 109, 108, 48, 101, 84, 67, 67, 65, 83, 73, 119, 68, 81, 89,
            74, 75, 111, 90, 73, 104, 118, 99, 78, 65, 81, 69, 66, 66, 81, 65, 68, 103, 103, 69, 80,
            65, 68, 67, 67, 65, 81, 111, 67, 103, 103, 69, 66, 65, 78, 75, 48, 118, 114, 114, 84, 76,
            74, 55, 54, 49, 116, 109, 52, 117, 69, 53, 115, 51, 107, 105, 83, 117, 69, 122, 115, 112, 70,
            97, 87, 68, 86, 47, 98, 81, 86, 113, 115, 117, 67, 114, 119, 87, 99, 97, 50, 78, 106, 119,
            102, 49, 76, 109, 57, 68, 83, 82, 109, 103, 50, 111, 122, 88, 110, 122, 111, 67, 56, 120, 71,
            54, 121, 70, 79, 80, 75, 84, 84, 102, 110, 80, 106, 49, 56, 114, 76, 102, 110, 82, 52, 77,
            54, 74, 75, 56, 47, 119, 87, 66, 66, 48, 56, 117, 105, 99, 73, 116, 77, 119, 71, 75, 86,
            68, 108, 114, 108, 112, 83, 47, 121, 111, 75, 47, 72, 79, 112, 78, 48, 53, 43, 101, 81, 121,
            111, 70, 50, 78, 108, 51, 55, 114, 89, 70, 84, 87, 80, 104, 115, 109, 78, 76, 84, 103, 88,
            52, 83, 90, 52, 78, 103, 78, 111, 103, 122, 77, 67, 107, 80, 66, 76, 73, 43, 83, 118, 121,
            50, 48, 82, 84, 67, 67, 69, 87, 48, 55, 89, 87, 107, 78, 120, 72, 75, 68, 70, 117, 103,
            70, 71, 43, 87, 119, 70, 69, 108, 106, 87, 122, 52, 107, 86, 116, 118, 71, 111, 119, 101, 81,
            73, 106, 81, 81, 68, 119, 83, 99, 43, 81, 73, 104, 76, 71, 73, 77, 76, 119, 113, 116, 89,
            103, 85, 90, 56, 73, 114, 86, 78, 121, 99, 121, 82, 110, 87, 43, 81, 80, 110, 75, 119, 88,
            65, 90, 120, 90, 103, 57, 117, 67, 121, 90, 51, 104, 80, 122, 100, 56, 114, 101, 67, 100, 115,
            118, 77, 67, 48, 72, 86, 66, 83, 99, 82, 66, 122, 107, 106, 106, 70, 111, 84, 70, 109, 119,
            110, 76, 51, 114, 86, 121, 79, 75, 49, 105, 51, 115, 70, 108, 83, 69, 110, 50, 68, 67, 70,
            101, 111, 76, 119, 112, 55, 102, 105, 57, 69, 78, 80, 101, 81, 68, 81, 109, 68, 77, 67, 65,
            119, 69, 65, 65, 97, 78, 81, 77, 69, 52, 119, 72, 81, 89, 68, 86, 82, 48, 79, 66, 66, 89,
            69, 70, 78, 52, 48, 103, 113, 121, 117, 98, 73, 109, 43, 82, 117, 98, 85, 104, 121, 67, 111,
            55, 105, 119, 81, 118, 78, 87, 114, 77, 66, 56, 71, 65, 49, 85, 100, 73, 119, 81, 89, 77,
            66, 97, 65, 70, 78, 52, 48, 103, 113, 121, 117, 98, 73, 109, 43, 82, 117, 98, 85, 104, 121,
            67, 111, 55, 105, 119, 81, 118, 78, 87, 114, 77, 65, 119, 71, 65, 49, 85, 100, 69, 119, 81,
            70, 77, 65, 77, 66, 65, 102, 56, 119, 68, 81, 89, 74, 75, 111, 90, 73, 104, 118, 99, 78,
            65, 81, 69, 76, 66, 81, 65, 68, 103, 103, 69, 66, 65, 72, 49, 97, 109, 51, 49, 101, 83,
            79, 73, 47, 113, 89, 65, 48, 98, 48, 104, 104, 108, 90, 81, 116, 66, 104, 85, 55, 57, 54,
            112, 75, 97, 57, 116, 122, 104, 68, 53, 84, 79, 107, 107, 97, 105, 52, 55, 110, 77, 98, 87,
            50, 80, 83, 105, 98, 49, 67, 82, 49, 106, 51, 114, 107, 66, 100, 79, 67, 80, 47, 54, 77,
            118, 103, 108, 51, 74, 81, 113, 73, 74, 50, 57, 88, 115, 55, 111, 99, 86, 71, 98, 109, 105,
            86, 85, 105, 53, 106, 79, 106, 116, 52, 76, 90, 112, 100, 47, 90, 97, 106, 76, 67, 75, 87,
            110, 52, 121, 70, 57, 110, 106, 111, 66, 107, 52, 122, 110, 81, 118, 109, 66, 89, 90, 83, 74,
            56, 115, 109, 74, 117, 87, 47, 103, 47, 71, 117, 119, 103, 68, 86, 65, 67, 110, 65, 108, 72,
            79, 77, 55, 68, 116, 104, 51, 67, 107, 119, 83, 78, 109, 47, 119, 100, 48, 66, 122, 121, 80,
            113, 118, 101, 72, 101, 117, 113, 104, 78, 70, 121, 80, 106, 71, 102, 56, 53, 73, 89, 78, 108,
            116, 65, 105, 98, 111, 52, 118, 43, 51, 85, 56, 114, 112, 53, 112, 81, 57, 97, 90, 71, 103,
            75, 89, 107, 106, 117, 69, 48, 87, 65, 113, 108, 101, 48, 116, 53, 81, 47, 106, 121, 82, 86,
            99, 53, 110, 88, 47, 66, 98, 74, 107, 83, 115, 74, 76, 118, 65, 79, 122, 49, 84, 104, 116,
            48, 83, 110, 117, 52, 51, 103, 77, 50, 109, 43, 83, 113, 55, 114, 73, 84, 87, 50, 115, 106,
            54, 66, 74, 67, 109, 71, 116, 116, 68, 77, 103, 71, 90, 90, 83, 47, 70, 43, 117, 49, 86,
            52, 51, 120, 68, 68, 83, 49, 101, 78, 73, 99, 49, 99, 74, 80, 48, 88, 120, 113, 107, 75,
            79, 107, 117, 114, 119, 113, 118, 113, 90, 118, 107, 86, 118, 52, 43, 69, 76, 54, 99, 61
    };
}
