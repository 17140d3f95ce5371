/*
 * Converts a GCJ-02 point to WGS-84 by inverting the forward shift that offset computes.
 * toWGS84Point starts from the input point and asks offset for the shift at its current estimate.
 * It then subtracts that shift from the original input, three times over. offset turns a
 * polynomial plus wave terms into degrees using the ellipsoid radii at the estimate's latitude.
 * Every method is static and pure, with no shared state.
 */
package com.torrerio.interfaces.utils;

/**
 * 坐标转换：高德定位返回 GCJ-02 坐标，这里转为 WGS-84。中国境外的点原样返回。
 */
public class GpsUtil {
    private static final double A = 6378245.0;                 // 克拉索夫斯基椭球长半轴
    private static final double EE = 0.00669342162296594323;   // 偏心率平方

    /**
     * @return {lat, lon}
     */
    public static double[] toWGS84Point(double latitude, double longitude) {
        // The box test uses the GCJ-02 input. A point outside it comes back as a new array with
        // the same values, as the Paris test point (48.8584, 2.2945) does.
        if (outOfChina(latitude, longitude)) {
            return new double[]{latitude, longitude};
        }
        // GCJ-02 = WGS-84 + 偏移；偏移随位置变化很慢，反复用估计点的偏移修正
        double lat = latitude;
        double lon = longitude;
        // This is a fixed-point iteration. The first pass takes the shift at the input itself,
        // about 0.0014° in latitude and 0.0062° in longitude for the test point (39.9164,
        // 116.4102), and later passes refine it. After three passes the test expects agreement
        // within 1e-6°.
        for (int i = 0; i < 3; i++) {
            double[] offset = offset(lat, lon);
            // Each pass subtracts from the original input, not from the last estimate, so shifts
            // never pile up.
            lat = latitude - offset[0];
            lon = longitude - offset[1];
        }
        return new double[]{lat, lon};
    }

    private static boolean outOfChina(double lat, double lon) {
        // The region is a plain rectangle with strict bounds, so a point lying exactly on an edge
        // still gets shifted.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * WGS-84 点 (lat, lon) 加密为 GCJ-02 时的偏移 {dLat, dLon}
     */
    private static double[] offset(double lat, double lon) {
        double x = lon - 105.0;
        double y = lat - 35.0;
        // Math.abs keeps the square root defined for points west of longitude 105, where x is
        // negative.
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + wave(x, Math.PI * y, 160.0, 320);
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + wave(x, Math.PI * x, 150.0, 300);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // The raw value is divided by the meridian arc length of one degree at this latitude,
        // which turns it into degrees of latitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        // The arc length of one degree along a parallel shrinks with cos(latitude), so the same
        // raw value gives more degrees of longitude further north.
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    private static double wave(double x, double p, double c1, double c2) {
        // The first pair of sines depends only on x, while p drives the other two pairs, with c1
        // and c2 as the amplitudes of the slowest terms.
        double w = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        w += (20.0 * Math.sin(p) + 40.0 * Math.sin(p / 3.0)) * 2.0 / 3.0;
        w += (c1 * Math.sin(p / 12.0) + c2 * Math.sin(p / 30.0)) * 2.0 / 3.0;
        return w;
    }
}
