/*
 * Tests SSensor against Robolectric's sensor manager, which is given a gyroscope and a barometer
 * before the module registers. Readings are pushed to the registered listeners, and JsSide records
 * each "SensorEvent" payload. The tests cover gyroscope integration, the pressure value, and how
 * cancelling and re-registering resets the integration.
 */
package com.torrerio.tocmobile.Sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.torrerio.tocmobile.JsSide;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

/** Robolectric's sensor manager stands for the device: it has a gyroscope and a barometer. */
@RunWith(RobolectricTestRunner.class)
public class SSensorTest {
    @Rule
    public final JsSide js = new JsSide();
    private SSensor sensors;
    private ShadowSensorManager device;
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

    /**
     * The sensors are added before initSensorManager so that registration finds both of them.
     */
    @Before
    public void setUp() {
        device = shadowOf((SensorManager) js.activity.getSystemService(Context.SENSOR_SERVICE));
        device.addSensor(gyroscope);
        device.addSensor(barometer);
        sensors = js.module("SSensor");
        sensors.initSensorManager();
    }

    /**
     * The timestamp is in nanoseconds, and the integration interval comes from the difference
     * between timestamps.
     */
    private void gyroscope(long nanos, float x, float y, float z) {
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setTimestamp(nanos).setValues(new float[]{x, y, z}).build());
    }

    /**
     * This returns the payload of the most recent "SensorEvent".
     */
    private JavaOnlyMap lastEvent() {
        List<Object> events = js.events("SensorEvent");
        return (JavaOnlyMap) events.get(events.size() - 1);
    }

    /**
     * The event at 1 s only sets the start time, and its rates of 9 are never integrated. At 1.02
     * s the interval is 0.02 s, so the rates (0.5, 1, -1) give (0.01, 0.02, -0.02). At 1.04 s
     * another 0.5 × 0.02 raises x to 0.02, which shows the angle accumulates.
     */
    @Test
    public void twoGyroscopeEventsGiveTheIntegratedRotation() {
        assertTrue(device.hasListener(sensors, gyroscope));
        gyroscope(1_000_000_000L, 9f, 9f, 9f);
        assertFalse("the first event only seeds the time", lastEvent().hasKey("rotation"));
        gyroscope(1_020_000_000L, 0.5f, 1f, -1f);
        JavaOnlyMap rotation = (JavaOnlyMap) lastEvent().getMap("rotation");
        assertEquals(0.01, rotation.getDouble("x"), 1e-6);
        assertEquals(0.02, rotation.getDouble("y"), 1e-6);
        assertEquals(-0.02, rotation.getDouble("z"), 1e-6);
        gyroscope(1_040_000_000L, 0.5f, 0f, 0f);
        assertEquals(0.02, lastEvent().getMap("rotation").getDouble("x"), 1e-6);
    }

    /**
     * The barometer's first value is emitted as "pressure".
     */
    @Test
    public void aPressureReadingIsSentAsPressure() {
        assertTrue(device.hasListener(sensors, barometer));
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(barometer).setTimestamp(1).setValues(new float[]{1013.25f}).build());
        assertEquals(1013.25, lastEvent().getDouble("pressure"), 1e-3);
    }

    /**
     * Cancelling removes the listeners. After re-registering, the event at 3 s seeds the time
     * afresh and is not integrated from the 2 s event. At 3.5 s, x is 1 × 0.5 = 0.5, without the
     * 1.0 integrated before the cancel.
     */
    @Test
    public void cancelUnregistersAndRestartsTheIntegration() {
        gyroscope(1_000_000_000L, 1f, 1f, 1f);
        gyroscope(2_000_000_000L, 1f, 1f, 1f);
        sensors.cancelSensorManager();
        assertFalse(device.hasListener(sensors));
        sensors.initSensorManager();
        gyroscope(3_000_000_000L, 1f, 1f, 1f);
        assertFalse(lastEvent().hasKey("rotation"));
        gyroscope(3_500_000_000L, 1f, 1f, 1f);
        assertEquals(0.5, lastEvent().getMap("rotation").getDouble("x"), 1e-6);
    }
}
