/*
 * Tests SLocation through JsSide, with the Device shadow standing in for every AMapLocationClient
 * the module builds. setUp resets SLocation's static state. openAndRequest opens the GPS task,
 * asks for a fix and waits until the client has been started. Tests then call the recorded
 * listener to deliver fixes. They cover the WGS-84 conversion and the cached answer, the
 * fixed-location switch, the time and distance filters, running with no activity, clamping of
 * negative values, permission result 2 and background location.
 */
package com.torrerio.tocmobile.Sensor;

import static com.torrerio.tocmobile.JsSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.facebook.react.bridge.JavaOnlyMap;
import com.torrerio.interfaces.utils.GpsUtil;
import com.torrerio.tocmobile.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AMap's client needs the device and AMap's servers for a fix, neither of which is here: a shadow
 * stands for the client that SLocation builds (in its own timer thread), and the test plays the
 * device by handing fixes to the listener that SLocation registers on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SLocationTest.Device.class, instrumentedPackages = "com.amap.api.location")
public class SLocationTest {
    @Rule
    public final JsSide js = new JsSide();
    private SLocation location;

    /**
     * Each AMapLocationClient built in a test adds its shadow to clients. The shadow keeps the
     * listener, counts starts and stops, and records the background calls.
     */
    @Implements(AMapLocationClient.class)
    public static class Device {
        /**
         * This is a CopyOnWriteArrayList because SLocation builds the client on its timer thread
         * while the test thread polls the list.
         */
        static final List<Device> clients = new CopyOnWriteArrayList<>();
        AMapLocationListener listener;
        int starts;
        int stops;
        Notification background;
        boolean backgroundOff;

        @Implementation
        protected void __constructor__(Context context) {
            clients.add(this);
        }

        @Implementation
        protected void setLocationListener(AMapLocationListener listener) {
            this.listener = listener;
        }

        /**
         * Options are ignored, since no real location request is made.
         */
        @Implementation
        protected void setLocationOption(AMapLocationClientOption option) {
        }

        @Implementation
        protected void startLocation() {
            starts++;
        }

        @Implementation
        protected void stopLocation() {
            stops++;
        }

        @Implementation
        protected void enableBackgroundLocation(int id, Notification notification) {
            // The notification is kept only for id 2000. Any other id leaves it null, and the
            // background test then fails at getSmallIcon.
            background = id == 2000 ? notification : null;
        }

        @Implementation
        protected void disableBackgroundLocation(boolean removeNotification) {
            // This records whether the notification is to be removed along with background mode.
            backgroundOff = removeNotification;
        }
    }

    @Before
    public void setUp() throws Exception {
        // SLocation keeps its state in static fields: start each test as a fresh process would
        for (Field field : SLocation.class.getDeclaredFields()) {
            // Final fields are skipped because Field.set cannot change them. context is kept
            // because the module for this test has already been built.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getName().equals("context")) {
                field.setAccessible(true);
                // A TimerTask left from an earlier test is cancelled before its field is cleared,
                // so it cannot act in this one.
                if (field.get(null) instanceof TimerTask) {
                    ((TimerTask) field.get(null)).cancel();
                }
                // The table gives the default for each primitive type. Any other type has no
                // entry, so get returns null and the field is set to null. A primitive field
                // cannot take null, which is why the table is needed.
                field.set(null, Map.of(boolean.class, false, int.class, 0, long.class, 0L, double.class, 0.0)
                        .get(field.getType()));
            }
        }
        Device.clients.clear();
        location = js.module("SLocation");
    }

    /**
     * Closing GPS after each test keeps a running task or client from carrying into the next test.
     */
    @After
    public void tearDown() throws Exception {
        call(location::closeGPS);
    }

    /** Asks for a fix once the GPS task is open, and returns the client it builds, once started. */
    private Device openAndRequest(JsSide.Result fix) throws Exception {
        // openGPS is awaited first so that getGPS finds the task open, and getGPS itself stays
        // pending until a fix is kept.
        call(location::openGPS);
        location.getGPS(fix.promise);
        // The client is built on SLocation's timer thread, so the test polls in 10 ms steps for up
        // to 300 tries, about 3 s, until one client exists and has started.
        for (int i = 0; i < 300 && (Device.clients.isEmpty() || Device.clients.get(0).starts == 0); i++) {
            Thread.sleep(10);
        }
        // Exactly one client and one start show that a single request does not build or start a
        // second client.
        assertEquals(1, Device.clients.size());
        assertEquals(1, Device.clients.get(0).starts);
        return Device.clients.get(0);
    }

    private static AMapLocation fix(double latitude, double longitude) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    /**
     * A GCJ-02 fix inside the box comes back as WGS-84 (39.915, 116.404) within 1e-5°. A later
     * getGPS resolves at once with an equal map.
     */
    @Test
    public void aFixInChinaComesBackInWgs84() throws Exception {
        JsSide.Result gps = new JsSide.Result();
        openAndRequest(gps).listener.onLocationChanged(fix(39.91640428150164, 116.41024449916938));
        JavaOnlyMap point = gps.get();
        assertEquals(39.915, point.getDouble("latitude"), 1e-5);
        assertEquals(116.404, point.getDouble("longitude"), 1e-5);

        JsSide.Result again = new JsSide.Result();
        location.getGPS(again.promise);
        assertTrue("the last fix answers at once", again.isDone());
        assertEquals(point, again.get());
    }

    /**
     * With the fixed-location switch on, the latitude comes back exactly as AMap gave it, with no
     * conversion.
     */
    @Test
    public void theFixedLocationSwitchKeepsAMapsCoordinates() throws Exception {
        call(p -> location.setIsFixLocation(true, p));
        JsSide.Result gps = new JsSide.Result();
        openAndRequest(gps).listener.onLocationChanged(fix(39.9164, 116.4102));
        assertEquals(39.9164, ((JavaOnlyMap) gps.get()).getDouble("latitude"), 0);
    }

    /**
     * With the time filter set to 2 s, a fix that arrives just after the client starts is not
     * kept. A second request made while nothing is kept also waits. After 2.1 s the next fix is
     * kept and resolves both pending promises. The Paris fixes lie outside the box, so exact
     * equality holds.
     */
    @Test
    public void theTimeFilterKeepsAFixOnlyAfterTheSetSecondsHoweverOftenOneIsAsked() throws Exception {
        call(p -> location.setTimeLocation(true, p));
        // The seconds are sent as the string "2" and read back as the int 2.
        call(p -> location.setLocationTime("2", p));
        assertEquals(true, call(location::getTimeLocation));
        assertEquals(2, (int) call(location::getLocationTime));
        JsSide.Result gps = new JsSide.Result();
        AMapLocationListener device = openAndRequest(gps).listener;
        device.onLocationChanged(fix(48.85, 2.35));
        assertFalse(gps.isDone());
        JsSide.Result again = new JsSide.Result();   // asked again before any fix is kept
        location.getGPS(again.promise);
        // This sleeps just past the 2 s setting, so the next fix is kept.
        Thread.sleep(2100);
        device.onLocationChanged(fix(48.86, 2.36));
        assertEquals(48.86, ((JavaOnlyMap) gps.get()).getDouble("latitude"), 0);
        assertEquals(48.86, ((JavaOnlyMap) again.get()).getDouble("latitude"), 0);
    }

    /**
     * With a 50 m distance filter the first fix is kept, converted to WGS-84 because it lies
     * inside the box. A move of 0.0002° in latitude, about 0.0002 × 111 km = 22 m, is dropped. A
     * move of 0.001°, about 111 m, replaces the stored fix.
     */
    @Test
    public void theDistanceFilterKeepsAFixOnlyPastTheSetMetres() throws Exception {
        call(p -> location.setDistanceLocation(true, p));
        call(p -> location.setLocationDistance("50", p));
        assertEquals(true, call(location::getDistanceLocation));
        assertEquals(50, (int) call(location::getLocationDistance));
        JsSide.Result gps = new JsSide.Result();
        AMapLocationListener device = openAndRequest(gps).listener;
        device.onLocationChanged(fix(39.9164, 116.4102));   // in China: stored in WGS-84
        // The expected value is computed with the same GpsUtil call, so a zero tolerance holds.
        double stored = GpsUtil.toWGS84Point(39.9164, 116.4102)[0];
        assertEquals(stored, ((JavaOnlyMap) gps.get()).getDouble("latitude"), 0);
        device.onLocationChanged(fix(39.9166, 116.4102));   // about 22 m: not past 50
        // call(location::getGPS) resolves at once with the last kept fix, so the stored value is
        // unchanged.
        assertEquals(stored, ((JavaOnlyMap) call(location::getGPS)).getDouble("latitude"), 0);
        device.onLocationChanged(fix(39.9174, 116.4102));   // about 111 m
        assertEquals(GpsUtil.toWGS84Point(39.9174, 116.4102)[0], ((JavaOnlyMap) call(location::getGPS)).getDouble("latitude"), 0);
    }

    /**
     * onHostDestroy leaves the React context with no current activity. The client is still built
     * and started, and the fix still resolves the promise.
     */
    @Test
    public void aRequestWithNoCurrentActivityStillStartsTheClient() throws Exception {
        js.context.onHostDestroy();   // the app is in the background
        JsSide.Result gps = new JsSide.Result();
        openAndRequest(gps).listener.onLocationChanged(fix(48.85, 2.35));
        assertEquals(48.85, ((JavaOnlyMap) gps.get()).getDouble("latitude"), 0);
    }

    /**
     * Negative strings for time and distance read back as 0.
     */
    @Test
    public void negativeFilterValuesBecomeZero() throws Exception {
        call(p -> location.setLocationTime("-5", p));
        call(p -> location.setLocationDistance("-1", p));
        assertEquals(0, (int) call(location::getLocationTime));
        assertEquals(0, (int) call(location::getLocationDistance));
    }

    /**
     * Opening and requesting asks for location permission with request code 2. A granted result
     * for code 2 starts the same client a second time, and closeGPS stops it once.
     */
    @Test
    public void permissionResult2StartsTheClientAndCloseStopsIt() throws Exception {
        Device client = openAndRequest(new JsSide.Result());
        assertEquals(2, shadowOf(js.activity).getLastRequestedPermission().requestCode);
        js.activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, client.starts);
        call(location::closeGPS);
        assertEquals(1, client.stops);
    }

    /**
     * Enabling background mode before any client exists resolves false. With a client, enabling
     * resolves true and passes id 2000 with a notification that has a small icon, and a
     * notification channel with the package name as its id exists. Disabling resolves true and
     * asks for the notification to be removed.
     */
    @Test
    public void backgroundLocationNeedsAClientAndBuildsItsNotification() throws Exception {
        assertEquals(false, call(p -> location.setBackgroundLocationEnable(true, p)));
        Device client = openAndRequest(new JsSide.Result());
        assertEquals(true, call(p -> location.setBackgroundLocationEnable(true, p)));
        assertNotNull(client.background.getSmallIcon());
        NotificationManager notifications = (NotificationManager) js.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(js.context.getPackageName()));
        assertEquals(true, call(p -> location.setBackgroundLocationEnable(false, p)));
        assertTrue(client.backgroundOff);
    }
}
