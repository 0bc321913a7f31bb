/*
 * Asserts that MainActivity.isDeviceTrusted answers false for the Robolectric application, so the
 * trust check refuses on this host.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrustCheckTest {
    @Test
    public void deviceTrustCheckRefusesOnThisHost() {
        assertFalse(MainActivity.isDeviceTrusted(RuntimeEnvironment.getApplication()));
    }
}
