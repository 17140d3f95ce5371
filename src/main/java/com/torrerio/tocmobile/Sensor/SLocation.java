/*
 * Exposes the device position to JavaScript as a React Native module backed by an AMap location
 * client, with all state held in static fields shared by every instance. openGPS starts a
 * one-second timer; each getGPS call raises b_getGPS, and the next tick builds the client through
 * initGPS if needed and starts locating, while 30 ticks without a request stop it again. The
 * client's listener filters fixes by the time or distance settings, and saveLocation stores the
 * kept point in latitude and longitude, which getGPS returns or polls for. getGPS alone never
 * starts locating, so openGPS must run first.
 */
package com.torrerio.tocmobile.Sensor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.torrerio.interfaces.utils.GpsUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SLocation extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "SLocation";
    /**
     * Set by every constructed instance; the static methods and timer tasks use whichever was set
     * last.
     */
    private static ReactApplicationContext context;
    /**
     * Built only by initGPS, so background mode and start or stop calls do nothing until a timer
     * tick has served a getGPS request.
     */
    private static AMapLocationClient locationClient;

    private static LocationManager locationManager;
    private static int m_time;
    private static int m_distance;
    private static boolean timeLocation;
    private static boolean distanceLocation;
    /**
     * Wall-clock milliseconds of the last fix kept under the time filter.
     */
    private static long mCurTimerMillis;

    private static TimerTask m_timer;
    private static Timer m_gpsTimer;

    private static Location m_location;
    private static boolean isFixLocation;
    /**
     * Last kept point; 0,0 is read by getGPS as no fix yet, and distance filtering measures from
     * this point.
     */
    private static double longitude = 0;
    private static double latitude = 0;
    /**
     * Raised by getGPS and cleared by the openGPS timer tick that serves it.
     */
    private static boolean b_getGPS;

    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    private static NotificationManager notificationManager;
    /**
     * Guards channel creation so that it happens once per process.
     */
    private static boolean isCreateChannel = false;

    public SLocation(ReactApplicationContext reactContext){
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void setBackgroundLocationEnable(boolean enable,Promise promise) {
        // Resolves false while no client exists, leaving the setting unapplied; when enabling, the
        // notification from buildNotification is attached to the client's background location.
        if (locationClient != null) {
            if (enable) {
                locationClient.enableBackgroundLocation(2000, buildNotification(context));
            } else {
                locationClient.disableBackgroundLocation(true);
            }
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    /**
     * 时间监听
     * @param open
     * @param promise
     */
    @ReactMethod
    public void setTimeLocation(boolean open, Promise promise){
        // Checked first in the listener, so while this is on the distance setting is ignored.
        timeLocation = open;
        promise.resolve(true);
    }

    @ReactMethod
    public void getTimeLocation(Promise promise){
        promise.resolve(timeLocation);
    }

    /**
     * 距离监听
     * @param open
     * @param promise
     */
    @ReactMethod
    public void setDistanceLocation(boolean open, Promise promise){
        distanceLocation = open;
        promise.resolve(true);
    }

    @ReactMethod
    public void getDistanceLocation(Promise promise){
        promise.resolve(distanceLocation);
    }

    @ReactMethod
    public void setLocationTime(String value, Promise promise){
        // Seconds between kept fixes; a negative value becomes 0, which keeps every fix, and a
        // non-numeric string makes Integer.valueOf throw before the promise is resolved.
        m_time = Integer.valueOf(value);
        if(m_time < 0) {
            m_time = 0;
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void getLocationTime(Promise promise){
        promise.resolve(m_time);
    }

    /**
     * 距离变化
     * @param value
     * @param promise
     */
    @ReactMethod
    public void setLocationDistance(String value, Promise promise){
        // In metres; 0 lets every fix pass the distance filter.
        m_distance = Integer.valueOf(value);
        if(m_distance < 0) {
            m_distance = 0;
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void getLocationDistance(Promise promise){
        promise.resolve(m_distance);
    }

    /**
     * 打开定位
     * @param promise
     */
    @ReactMethod
    public void openGPS(Promise promise){
        // A second call while the timer runs only resolves true, so at most one polling timer
        // exists.
        if (m_timer == null) {
            // A one-element array, so the anonymous task can change the idle counter.
            final int[] count = {0};
            m_timer = new TimerTask() {
                public void run() {
                    if(b_getGPS){
                        count[0] = 0;
                        // Setup and start run on the timer thread, and start is called again for
                        // each served request.
                        initGPS();
                        openLocalGPS();
                        b_getGPS = false;
                    }
                    else {
                        count[0]++;
                    }
                    // 30 秒内没有请求位置则停止定位
                    if(count[0] == 30) {
                        closeLocalGPS();
                    }
                }
            };
            m_gpsTimer = new Timer();
            m_gpsTimer.schedule(m_timer, 0, 1000);
        }
        promise.resolve(true);
    }

    /**
     * 关闭定位
     * @param promise
     */
    @ReactMethod
    public void closeGPS(Promise promise){
        // The stored latitude and longitude survive this, so a later getGPS resolves the old point
        // at once.
        closeLocalGPS();
        if(m_timer != null){
            m_timer.cancel();
            // Cancelling the Timer ends its thread, and clearing m_timer lets the next openGPS
            // build a fresh one.
            m_gpsTimer.cancel();
            m_timer = null;
        }
        b_getGPS = false;
        promise.resolve(true);
    }

    /**
     * 是否设置固定定位
     */
    @ReactMethod
    public void setIsFixLocation(boolean isFixLoc,Promise promise) {
        // Decides whether fixes are stored as the client reports them (true) or passed through
        // GpsUtil.toWGS84Point first (false).
        isFixLocation = isFixLoc;
        promise.resolve(true);
    }

    @ReactMethod
    public void getGPS(final Promise promise) {
        // Only flags the request; the openGPS timer, if running, acts on it within about a second.
        b_getGPS = true;
        final WritableMap gps = Arguments.createMap();
        // A point exactly at 0,0 counts as missing.
        if(latitude != 0 || longitude != 0) {
            gps.putDouble("latitude", latitude);
            gps.putDouble("longitude", longitude);
            promise.resolve(gps);
        } else {
            // Polls every 500 ms until a non-zero fix is stored, then ends its timer and resolves.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    if(latitude != 0 || longitude != 0) {
                        timer.cancel();
                        gps.putDouble("latitude", latitude);
                        gps.putDouble("longitude", longitude);
                        promise.resolve(gps);
                    }
                }
            }, 0, 500);
        }
    }

    private static void initGPS() {
        // The permission request is asynchronous; setup continues without waiting for the answer.
        // With no current activity (the app is in the background) nothing is asked.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.hasCurrentActivity()) {
            ActivityCompat.requestPermissions(context.getCurrentActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},2);
        }
        if(locationClient == null){
            // Set when the client is built; later requests leave it, so with timeLocation on a
            // fix is kept m_time seconds after the last kept one, however often fixes are asked.
            mCurTimerMillis = System.currentTimeMillis();
            try {
                if (null != locationClient) {
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                }
                // The API key comes from the manifest meta-data entry AmapApiKey; a failure here
                // is only printed.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA
                );
                String apiKey = info.metaData.getString("AmapApiKey");
                // AMap's SDK requires these privacy consent calls before a client is constructed.
                AMapLocationClient.updatePrivacyShow(context,true,true);
                AMapLocationClient.updatePrivacyAgree(context,true);
                AMapLocationClient.setApiKey(apiKey);
                // If setup throws before this assignment, locationClient stays null and the next
                // served request retries the whole setup.
                locationClient = new AMapLocationClient(context);
                locationClient.setLocationListener(new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation location) {
                        if(location == null) return;
                        // Time filter, e.g. with m_time 5: a fix 4.9 s after the last kept one
                        // fails 4900 >= 5000 and is dropped, while one at 5.2 s is kept and
                        // becomes the new reference.
                        if(timeLocation) {
                            long m_curMillis = System.currentTimeMillis();
                            if(m_curMillis - mCurTimerMillis >= m_time * 1000) {
                                mCurTimerMillis = m_curMillis;
                                saveLocation(location);
                            }
                        } else if(distanceLocation) {
                            // 近似计算距离: metres from the last stored point, with this fix in
                            // the coordinates that saveLocation() would store it in
                            double[] point = isFixLocation ? new double[]{location.getLatitude(), location.getLongitude()}
                                    : GpsUtil.toWGS84Point(location.getLatitude(), location.getLongitude());
                            float[] distance = new float[1];
                            // Before any fix is stored the reference is 0,0, so the first fix is
                            // usually far enough away to be kept.
                            Location.distanceBetween(latitude, longitude, point[0], point[1], distance);
                            if(distance[0] >= m_distance) {
                                saveLocation(location);
                            }
                        } else {
                            // With both filters off, every fix is stored.
                            saveLocation(location);
                        }
                    }
                });
                AMapLocationClientOption option = new AMapLocationClientOption();
                // Requests a fix every 2000 ms in high-accuracy mode, with device sensors enabled.
                option.setInterval(2000);
                option.setSensorEnable(true);
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                locationClient.setLocationOption(option);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private static void saveLocation(AMapLocation location) {
        // The passed location object is changed in place before its coordinates are copied.
        if(!isFixLocation){
            // 高德定位转为wgs84坐标
            double[] wgs_loc = GpsUtil.toWGS84Point(location.getLatitude(), location.getLongitude());
            location.setLatitude(wgs_loc[0]);
            location.setLongitude(wgs_loc[1]);
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    private void initDeviceGPS() {
        if (locationManager == null) {
            // Feeds m_location from GPS updates every 1000 ms with no minimum distance; without
            // either location permission no listener is registered, yet locationManager stays set,
            // so later calls skip registration.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    m_location = location;
                }
            });
        }
    }

    public static void openLocalGPS() {
        // Does nothing until initGPS has built the client.
        if(locationClient != null) {
            locationClient.startLocation();
        }
    }

    private static void closeLocalGPS() {
        if(locationClient != null) {
            // Only stops updates; the client and the stored point remain for the next start.
            locationClient.stopLocation();
        }
    }

    private static Notification buildNotification(Context context) {
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The package name serves as the channel id; from Android O a notification needs a
            // channel, which is created once with default importance.
            String channelId = context.getPackageName();
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            // Before Android O the builder takes no channel.
            builder = new Notification.Builder(context);
        }
        // Shows the app icon, the app name as title and a fixed text.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(getAppName(context))
                .setContentText("正在后台运行")
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * 获取App的名称
     *
     * @param context 上下文
     * @return App的名称
     */
    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The name comes from the app's label string resource; if the package lookup fails,
            // null is returned and the notification gets a null title.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
