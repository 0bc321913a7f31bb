/*
 * Lets tests run the main screen's tab code without MainActivity's onCreate. launch stages
 * permissions, a notification sound, the Bluetooth shadows and a created-and-started monitor
 * service, then builds this subclass, whose onCreate goes straight to the framework's onCreate
 * through a special method handle and rebuilds the fields MainActivity would set. Private
 * MainActivity state is reached by name through reflection, so a renamed field or method there
 * fails here with a RuntimeException. The service binder is registered before the activity is
 * built because setupNavigation binds it during onCreate.
 */
package com.symbol.devicecentral;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test-only host for the main screen's tabs (tests never create MainActivity: its onCreate ends the
 * process at the trust check here). It is a MainActivity whose own onCreate never runs: it calls
 * AppCompatActivity.onCreate directly and then sets up what MainActivity.onCreate sets up behind
 * the check (theme, layout, support action bar, license dialog, preferences, bluetooth adapter)
 * and, with bluetooth on, MainActivity's own setupNavigation, which starts and binds the monitor
 * service and hooks the bottom navigation. Every other MainActivity method is the app's own.
 */
public class MainActivityHost extends MainActivity {

    /** Drives this host's lifecycle after launch (pause, resume, recreate). */
    org.robolectric.android.controller.ActivityController<MainActivityHost> controller;

    /**
     * Plays the system for a start of the main screen: bluetooth on with the given bonded devices,
     * the monitor service created and started as startForegroundService would, its binder handed
     * to bindService; then the host is created and resumed and the main looper idled (service
     * connection, EMDK open, first tab).
     */
    static MainActivityHost launch(android.bluetooth.BluetoothDevice... bonded) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // A device always has a default notification sound (PreferenceInitializer stores it).
        android.provider.Settings.System.putString(app.getContentResolver(),
                android.provider.Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/7");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // No headset profile service on this host: the service's proxy request gets no answer.
        shadowOf(adapter).setProfileProxy(android.bluetooth.BluetoothProfile.HEADSET, null);
        // The varargs become the bonded set; a call with no devices leaves none bonded.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(bonded)));
        // The service is started before the activity so its state is in place when setupNavigation
        // runs.
        PeripheralMonitorService service = Robolectric.buildService(PeripheralMonitorService.class)
                .create().startCommand(0, 1).get();
        // Must precede setup: onCreate's bind would otherwise find no binder for the service's
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PeripheralMonitorService.class), service.onBind(null));
        // setup runs create, start and resume; the controller is stored on the host for later
        // lifecycle steps.
        org.robolectric.android.controller.ActivityController<MainActivityHost> controller =
                Robolectric.buildActivity(MainActivityHost.class).setup();
        MainActivityHost host = controller.get();
        host.controller = controller;
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before the framework's onCreate and the content view, which is when it
        // must be in place to apply.
        setTheme(R.style.MyMaterialTheme);
        try {
            // invokespecial as if from MainActivity, so it resolves to AppCompatActivity.onCreate
            // (from this class it would resolve to MainActivity.onCreate).
            MethodHandles.privateLookupIn(MainActivity.class, MethodHandles.lookup())
                    .findSpecial(AppCompatActivity.class, "onCreate",
                            MethodType.methodType(void.class, Bundle.class), MainActivity.class)
                    .invoke(this, savedInstanceState);
        } catch (Throwable t) {
            // Any failure of the handle lookup or of onCreate itself surfaces unchecked and fails
            // the launch.
            throw new RuntimeException(t);
        }
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        createLicenseDialog();
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // bluetoothAdapter is private in MainActivity, so it can only be set through reflection.
        setPrivate("bluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        preferenceInitializer = new PreferenceInitializer(getApplicationContext());
        preferences = getApplication().getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // The host itself listens for changes to the app's configuration preferences, as
        // MainActivity does.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Private in MainActivity; called last because it uses the fields set above and binds the
        // monitor service.
        callPrivate("setupNavigation");
    }

    /** MainActivity's private members, reached only where the host has no other way. */
    void setPrivate(String name, Object value) {
        try {
            // Looks only in MainActivity's own declared fields, not its superclasses; a missing
            // name ends in a RuntimeException.
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the raw field value; callers cast it to the type they expect.
     */
    Object getPrivate(String name) {
        try {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only no-argument methods can be called; an exception thrown inside the method arrives
     * wrapped and is rethrown as a RuntimeException.
     */
    void callPrivate(String name) {
        try {
            Method m = MainActivity.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
