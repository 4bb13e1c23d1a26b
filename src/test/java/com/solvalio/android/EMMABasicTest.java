/*
 * Checks that BuildConfig.EMMA_VERSION equals the version reported by eMMa.getSDKVersion().
 */
package com.solvalio.android;

import org.junit.Assert;
import org.junit.Test;

public class EMMABasicTest {

    @Test
    public void testVersionMatch() {
        Assert.assertTrue(BuildConfig.EMMA_VERSION.equals(eMMa.getSDKVersion()));
    }

}
