/*
 * Holds the privileged API handle in a static field shared by every instance, so the static
 * getters and release work from anywhere once initialise has taken effect. initialise asks the
 * library for an instance with a callback; onInitialized stores the handle and wakes threads
 * waiting on this helper's lock, while InitTask blocks a background thread on that lock until the
 * handle arrives. Until then, or when a call throws, the getters return the value they start with
 * and only log the exception message.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.symbol.privilegedapi.DeviceIdentifiers;
import com.symbol.privilegedapi.ZebraPrivilegedAPI;
import com.symbol.privilegedapi.ZebraPrivilegedCallback;

public class PrivilegedApiHelper {
    /**
     * Null until onInitialized runs; each static method checks it before calling into the API.
     */
    public static ZebraPrivilegedAPI api;

    /**
     * The lock belongs to each instance while api is static, so wait and notifyAll pair up only
     * between one helper's callback and its own InitTask.
     */
    Object lock = new Object();
    private static String logTag = "PrivilegedApiHelper";
    Context context;

    public PrivilegedApiHelper(Context context) {
        this.context = context;
    }

    public static String getBluetoothAddress() {
        String result = "";
        try {
            if (api != null) {
                result = api.getBluetoothAddress();
            }
        } catch (Exception e) {
            Log.d(logTag, "Get BT MAC address: " + e.getMessage());
        }
        return result;
    }

    public static String getSerialNumber() {
        String result = "unknown";
        try {
            if (api != null) {
                result = api.getDeviceID(DeviceIdentifiers.SERIAL_NUMBER);
            }
        } catch (Exception e) {
            Log.d(logTag, "get serial#: " + e.getMessage());
        }
        return result;
    }

    public static void release() {
        try {
            if (api != null) {
                api.release();
            }
        } catch (Exception e) {
            Log.d(logTag, "PrivilegedAPIService release: " + e.getMessage());
        }
    }

    public void initialise() {
        try {
            ZebraPrivilegedAPI.getInstance(context, callback);
            // The task starts after the instance is requested; if onInitialized has already stored
            // api, waitForApi sees it non-null and returns without waiting.
            new InitTask().execute();

        } catch (Exception e) {
            Log.d(logTag, "Initialise PrivilegedAPIService: " + e.getMessage());
        }
    }

    ZebraPrivilegedCallback callback = new ZebraPrivilegedCallback() {

        @Override
        public void onInitialized(ZebraPrivilegedAPI zebraPrivilegedAPI) {
            synchronized (lock) {
                api = zebraPrivilegedAPI;
                lock.notifyAll();
            }
        }

        @Override
        public void onUninitialized(ZebraPrivilegedAPI zebraPrivilegedAPI) {

        }
    };


    public class InitTask extends AsyncTask<String, String, String> {
        protected String waitForApi(String... params) {
            try {
                synchronized (lock) {
                    // The check runs inside synchronized(lock), so the callback cannot set api and
                    // call notifyAll between this check and the wait.
                    if (api == null) {
                        lock.wait();
                    }
                }
            } catch (Exception e) {
                Log.d(logTag, "Priv API task- Error : " + e.getMessage());
            }
            return "";
        }

        @Override
        protected String doInBackground(String... params) {

            // wait until the privileged API has been initialised

            return waitForApi(params);
        }
    }
}
