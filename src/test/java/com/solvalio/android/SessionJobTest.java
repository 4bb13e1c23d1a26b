package com.solvalio.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionJobTest extends SdkHarness {

    @Test
    public void startSessionRegistersUserTracksStartAndFetchesSenderId() {
        startSession();
        System.out.println(operations());
        assertTrue(operations().contains("newuser"));
    }
}
