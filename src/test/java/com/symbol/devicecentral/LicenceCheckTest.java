/*
 * Runs the licence check against a refusing tiering service bound in place of the system one. The
 * tests check that the app becomes unlicensed and drops its notifications, checks again on the
 * entitlement-updated broadcast, then closes screens and posts or handles no notifications.
 * Completion is seen as app code sees it: a thread waits on LicenseTieringClient.lock until
 * checked is set, and each test idles the main looper, then joins it. Setup clears the client
 * singleton and the checked flag; teardown restores licensed and the other statics so later tests
 * run licensed.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.licensemanager.tiering.RefusingTieringService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh singleton per test, so each getInstance binds anew.
        LicenseTieringClient.instance = null;
        LicenseTieringClient.checked = false;
    }

    @After
    public void tearDown() {
        LicenseTieringClient.licensed = true;
        LicenseTieringClient.checked = false;
        LicenseTieringClient.instance = null;
        MainActivity.appStarted = false;
        // Cleared because the unlicensed test sets these preferences on the service's static
        // field.
        PeripheralMonitorService.smartLeashPrefs = null;
    }

    private RefusingTieringService bindRefusingService() {
        // With appStarted set, a refusal takes the licence-dialog branch (which clears it), never
        // the branch that ends the process (it would end the test JVM).
        MainActivity.appStarted = true;
        RefusingTieringService service = new RefusingTieringService();
        // As on a device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Registers the refusing service under the licence manager's tiering component, so the
        // client's bindService reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.zebra.licensemgrservice",
                "com.zebra.licensemgrservice.TieringMgrService"), service);
        return service;
    }

    /** A thread waiting for the check as the app's waiters do; returns it once started. */
    private static Thread waiter() {
        // The loop rechecks checked under the lock, so a notify before the wait or a spurious
        // wake-up cannot end it early; an interrupt just ends the thread.
        Thread waiter = new Thread(() -> {
            synchronized (LicenseTieringClient.lock) {
                while (!LicenseTieringClient.checked) {
                    try {
                        LicenseTieringClient.lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // Started before the bind, so it is already waiting or will find checked set.
        waiter.start();
        return waiter;
    }

    private static void awaitCheck(Thread waiter) throws InterruptedException {
        // Idling delivers the service connection and the check's main-thread work; the thread then
        // gets up to 5000 ms to be notified.
        shadowOf(Looper.getMainLooper()).idle();
        waiter.join(5000);
        assertFalse("waiter not woken", waiter.isAlive());
    }

    /** The licence check as the app starts it, answered by the refusing licence service. */
    private RefusingTieringService refuse() throws InterruptedException {
        RefusingTieringService service = bindRefusingService();
        Thread waiter = waiter();
        LicenseTieringClient.getInstance().bindLicenseService();
        awaitCheck(waiter);
        return service;
    }

    @Test
    public void refusalMakesTheAppUnlicensedAndCancelsNotifications() throws Exception {
        // A channel and a posted notification (id 5) give the refusal something to cancel.
        notifications.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        notifications.notify(5, new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_launcher).build());

        // isInitialized shows the client actually reached the refusing service.
        assertTrue(refuse().isInitialized());
        assertTrue(LicenseTieringClient.checked);
        assertFalse(LicenseTieringClient.isLicensed());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(MainActivity.appStarted);
    }

    @Test
    public void entitlementUpdatedBroadcastChecksAgain() throws Exception {
        refuse();
        // A second refusing service is registered so that its isInitialized proves the broadcast
        // made the client bind again.
        RefusingTieringService second = bindRefusingService();

        app.sendBroadcast(new Intent("com.licensemanager.TIERING_MGR_ENTITLEMENT_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        awaitCheck(waiter());
        assertTrue(second.isInitialized());
        assertTrue(LicenseTieringClient.checked);
    }

    @Test
    public void unlicensedAppClosesScreensAndShowsOrHandlesNoNotifications() throws Exception {
        refuse();

        PeripheralMonitorService.smartLeashPrefs = app.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // Turns on enableBluetoothSwitch before the settings screen is built, which must finish at
        // once while unlicensed.
        PeripheralMonitorService.smartLeashPrefs.edit().putBoolean("enableBluetoothSwitch", true).commit();
        assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().isFinishing());

        // A headset that would otherwise be announced posts nothing.
        new PeripheralNotifier(app).showNotification(new GenericBtPeripheral("Headset", "00:11:22:33:44:55", app, 1), true);
        assertEquals(0, shadowOf(notifications).size());

        // A notification action for that address must start no activity while unlicensed.
        new NotificationProcessingReceiver().onReceive(app, new Intent(app, NotificationProcessingReceiver.class)
                .putExtra(AppConstants.actionType, 1).putExtra(AppConstants.macAddress, "00:11:22:33:44:55"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
