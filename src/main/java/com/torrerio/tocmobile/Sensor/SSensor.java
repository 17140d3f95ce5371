/*
 * Streams gyroscope and barometer readings to JavaScript as "SensorEvent" events.
 * initSensorManager registers this module with several sensors at game rate, but onSensorChanged
 * handles only gyroscope and pressure events: gyroscope rates are integrated over time into a
 * running rotation, and pressure is passed on as read. cancelSensorManager, also run on
 * invalidate, unregisters everything and resets the integration, so the next init starts from zero
 * rotation. initSensorManager needs a current activity.
 */
package com.torrerio.tocmobile.Sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class SSensor  extends ReactContextBaseJavaModule implements SensorEventListener {
    private static ReactApplicationContext mContext;

    /**
     * Non-null only between initSensorManager and cancelSensorManager.
     */
    SensorManager mSensorMgr;

    public SSensor(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @ReactMethod
    public void initSensorManager(){
        // With no activity in front, getCurrentActivity yields null and this line throws.
        mSensorMgr = (SensorManager) getCurrentActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensorMgr.registerListener(this,
                mSensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        // Pressure is registered only when the device has a barometer.
        if(mSensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_GAME);
        }
        //心率
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_HEART_RATE), SensorManager.SENSOR_DELAY_GAME);
        //加速度
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        //方向传感器
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        //地磁场传感器
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        //重力加速度
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
        //线性加速度
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
        //温度
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_GAME);
        //光照
        mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    public String getName() {
        return "SSensor";
    }

    // A reload or the end of the React context unregisters the listeners too.
    @Override
    public void invalidate() {
        cancelSensorManager();
    }

    // synchronized with onSensorChanged, which reads angle on the main thread
    @ReactMethod
    public synchronized void cancelSensorManager(){
        if(mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
            mSensorMgr = null;
            timestamp = 0;
            angle = null;
        }
    }

    /**
     * Integrated rotation in radians about x, y and z, allocated on first use and cleared by
     * cancelSensorManager.
     */
    float[] angle;      //3 floats
    /**
     * Nanosecond time of the last gyroscope event; 0 means none has been seen since start or
     * reset.
     */
    private long timestamp;
    private static final float NS2S = 1.f / 1000000000.0f;
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE|| event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            WritableMap eventMap = Arguments.createMap();
            switch (event.sensor.getType()){
                case Sensor.TYPE_GYROSCOPE:   //陀螺仪
                    // The first gyroscope event only records its time, so the event emitted for it
                    // carries no rotation key.
                    if (timestamp != 0) {
                        // E.g. events 20,000,000 ns apart give dT 0.02 s, and a rate of 1.5 rad/s
                        // about x then adds 0.03 rad to angle[0].
                        final float dT = (event.timestamp - timestamp) * NS2S;
                        if(angle==null){
                            angle = new float[3];
                        }
                        angle[0] += event.values[0] * dT;
                        angle[1] += event.values[1] * dT;
                        angle[2] += event.values[2] * dT;
                        WritableMap rotationMap = Arguments.createMap();
                        rotationMap.putDouble("x", angle[0]);
                        rotationMap.putDouble("y", angle[1]);
                        rotationMap.putDouble("z", angle[2]);
                        eventMap.putMap("rotation",rotationMap);
                    }
                    timestamp = event.timestamp;
                    break;
                case Sensor.TYPE_PRESSURE:
                    // Android reports pressure in hPa.
                    eventMap.putDouble("pressure",event.values[0]);
                    break;
            }

            // Emitted once per gyroscope or pressure event.
            mContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("SensorEvent",eventMap);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
