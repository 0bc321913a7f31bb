/*
 * Checks the receiver behind the peripheral notification's buttons: the page button sends a
 * ProfileManager profile to the attached ring scanner and toasts, and the open action starts
 * MainActivity with the notification's extras, which does nothing while unlicensed. Setup reuses
 * PeripheralMonitorServiceTest's reset, so static peripheral maps, the command queue and
 * synchronous AsyncTask execution match that test class. Teardown destroys any service started and
 * restores the licence flag, so later tests begin licensed.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;


import com.symbol.emdk.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class NotificationProcessingReceiverTest {
    private Application app;
    /**
     * Set only by the page test; stays null otherwise, which stopService accepts.
     */
    private ServiceController<PeripheralMonitorService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PeripheralMonitorServiceTest.resetServiceState(app);
        LicenseTieringClient.licensed = true;
        // Clears the profiles processed and scanners attached by earlier tests, so the last
        // processed profile below is this test's.
        ProfileManager.reset();
    }

    @After
    public void tearDown() {
        PeripheralMonitorServiceTest.stopService(controller);
        LicenseTieringClient.licensed = true;
    }

    @Test
    public void pageButtonOfThePeripheralNotificationPagesTheScanner() {
        // Serial S123 is the value the page profile must carry.
        ProfileManager.attachScanner("S123", null);
        // The service has to be running with its receivers registered before the connect
        // broadcast, or no peripheral and no notification would exist.
        controller = Robolectric.buildService(PeripheralMonitorService.class).create().startCommand(0, 1);
        BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scanner).setName("RS6000 1234");
        // Sent on the application so the service's registered receiver gets it; the idle delivers
        // it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, scanner));
        shadowOf(Looper.getMainLooper()).idle();
        Peripheral peripheral = PeripheralMonitorService.connectedPeripherals.get("00:11:22:33:44:55");

        // the button's intent as the peripheral notification built it, delivered through a parcel
        PendingIntent button = PendingIntent.getBroadcast(app, peripheral.getIndex(),
                new Intent(app, NotificationProcessingReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // Round-tripping through a Parcel makes the receiver see the extras as they would arrive
        // from outside, not as the in-memory intent.
        Parcel parcel = Parcel.obtain();
        shadowOf(button).getSavedIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without this loader, unparcelling extras that hold app classes could fail.
        delivered.setExtrasClassLoader(getClass().getClassLoader());
        // Action type 0 marks this as the page button's intent.
        assertEquals(0, delivered.getIntExtra(AppConstants.actionType, -1));

        // onReceive is called directly; the profile command runs through the synchronous AsyncTask
        // executor and its result is posted to the main looper, hence the idle.
        new NotificationProcessingReceiver().onReceive(app, delivered);
        shadowOf(Looper.getMainLooper()).idle();

        // The newest processed profile is the one this page produced.
        String page = ProfileManager.processedProfiles.get(ProfileManager.processedProfiles.size() - 1);
        assertTrue(page.contains("<parm name=\"Action\" value=\"4\"/>"));
        assertTrue(page.contains("<parm name=\"SerialNumber\" value=\"S123\"/>"));
        assertEquals(app.getString(R.string.page_sent_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openActionStartsTheMainScreenAndNothingRunsWhileUnlicensed() {
        // Action type 1 with an address is the open request.
        Intent open = new Intent(app, NotificationProcessingReceiver.class)
                .putExtra(AppConstants.actionType, 1).putExtra(AppConstants.macAddress, "00:11:22:33:44:55");

        new NotificationProcessingReceiver().onReceive(app, open);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AppConstants.notification, started.getStringExtra(AppConstants.source));
        assertEquals(1, started.getIntExtra(AppConstants.actionType, -1));
        assertEquals("00:11:22:33:44:55", started.getStringExtra(AppConstants.macAddress));
        // The start comes from a receiver's application context, not an activity, so NEW_TASK has
        // to be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The earlier read emptied the started-activity queue, so null here means the unlicensed
        // call started nothing.
        LicenseTieringClient.licensed = false;
        new NotificationProcessingReceiver().onReceive(app, open);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
