/*
 * Checks that toWGS84Point recovers a known WGS-84 point from its GCJ-02 form within 1e-6°, and
 * that a point outside the box comes back exactly as given.
 */
package com.torrerio.interfaces.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GpsUtilTest {

    @Test
    public void aGcj02PointInChinaBecomesItsWgs84Point() {
        // WGS-84 (39.915, 116.404) is GCJ-02 (39.91640428150164, 116.41024449916938)
        assertArrayEquals(new double[]{39.915, 116.404},
                GpsUtil.toWGS84Point(39.91640428150164, 116.41024449916938), 1e-6);
    }

    @Test
    public void aPointOutsideChinaStaysAsItIs() {
        // The tolerance is zero because the out-of-box branch returns the input values untouched.
        assertArrayEquals(new double[]{48.8584, 2.2945}, GpsUtil.toWGS84Point(48.8584, 2.2945), 0);
    }
}
