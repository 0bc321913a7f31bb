package com.symbol.devicecentral;

import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;

import com.security.loader.SecurityLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustCheckTest {
    @Test
    public void deviceTrustCheckRefusesOnThisHost() {
        assertFalse(new SecurityLibLoader().initialize(RuntimeEnvironment.getApplication()));
    }
}
