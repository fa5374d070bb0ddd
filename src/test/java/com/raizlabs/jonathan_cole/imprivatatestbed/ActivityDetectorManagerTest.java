/*
 * Tests ActivityDetectorManager with step counter, step detector and significant-motion sensors
 * added to Robolectric's SensorManager, and with activity recognition results sent as broadcasts.
 * Readings are fed after registerWithDispatch, and then the main looper's clock is advanced. While
 * the manager is registered, each one-second advance yields one ActivityDataHistories for the
 * dispatch callback, holding what arrived in that interval. Steps are counted from the step
 * detector events, and activity recognition results are recorded only when the permission is
 * granted.
 */
package com.raizlabs.jonathan_cole.imprivatatestbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.raizlabs.jonathan_cole.imprivatatestbed.detection.ActivityDataHistories;
import com.raizlabs.jonathan_cole.imprivatatestbed.manager.ActivityDetectorManager;
import com.raizlabs.jonathan_cole.imprivatatestbed.utility.DetectedStepsHistoryAdapter;
import com.zenvovo.stubs.sensors.ShadowTriggerSensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetectorManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty list.
     */
    private final List<ActivityDataHistories> dispatched = new ArrayList<>();
    private ShadowTriggerSensorManager sensors;
    private Sensor stepCounter, stepDetector, significantMotion;

    @Before
    public void addSensors() {
        // The cast needs the SensorManager's shadow to be a ShadowTriggerSensorManager, which adds
        // trigger() for one-shot sensors such as significant motion and lists registered
        // listeners.
        sensors = (ShadowTriggerSensorManager) shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        stepCounter = addSensor(Sensor.TYPE_STEP_COUNTER);
        stepDetector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        significantMotion = addSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    @Test
    public void sensorReadingsOfAnIntervalAreDispatchedAndCounted() {
        // Granted before the manager is built and registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityDetectorManager manager = new ActivityDetectorManager(app);
        manager.registerWithDispatch(dispatched::add);

        // Two cumulative step counter readings, kept in arrival order.
        send(stepCounter, 1000f);
        send(stepCounter, 1001f);
        for (int i = 0; i < 4; i++) {
            send(stepDetector, 1f);
        }
        // Both significant-motion triggers are recorded below.
        sensors.trigger(significantMotion);
        sensors.trigger(significantMotion);
        // Results with high and low confidence are both recorded; the count of 2 below shows no
        // confidence threshold drops the 30.
        deliverActivity(80);
        deliverActivity(30);
        // One second of main looper time closes the first interval and dispatches it.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, dispatched.size());
        ActivityDataHistories histories = dispatched.get(0);
        assertEquals(2, histories.getStepCounter().size());
        // The second counter reading is kept as the raw value 1001, not as a difference from the
        // first.
        assertEquals(1001f, histories.getStepCounter().get(1).getEvent()[0], 0f);
        assertEquals(4, histories.getStepDetector().size());
        assertEquals(2, histories.getSignificantMotion().size());
        assertEquals(2, histories.getActivityRecognition().size());
        // Four detector events make four steps; the counter's rise of one is not what is counted.
        assertEquals(4, new DetectedStepsHistoryAdapter(histories).getStepsCount());

        // the next interval starts empty; after unregistering nothing is listened to or dispatched
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Another second of looper time dispatches a second interval with no steps, so readings
        // are cleared after each dispatch.
        assertEquals(0, new DetectedStepsHistoryAdapter(dispatched.get(1)).getStepsCount());
        manager.unregisterListeners();
        // Five more seconds after unregistering add no dispatch, so the periodic dispatch stops
        // along with the listeners.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, dispatched.size());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void activityRecognitionIsNotCountedWithoutPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityDetectorManager manager = new ActivityDetectorManager(app);
        // The denial is already reflected before registration.
        assertFalse(manager.isActivityRecognitionAllowed());
        manager.registerWithDispatch(dispatched::add);

        deliverActivity(90);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // An interval is still dispatched without the permission, but the ON_FOOT result with
        // confidence 90 is not in it.
        assertEquals(0, dispatched.get(0).getActivityRecognition().size());
        assertEquals(0, new DetectedStepsHistoryAdapter(dispatched.get(0)).getStepsCount());
    }

    private Sensor addSensor(int type) {
        // Sensor has no public constructor, so Robolectric's ShadowSensor builds one of the given
        // type.
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float value) {
        // Each reading carries a single value.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {value}).build());
    }

    /** Play services fills the PendingIntent it was given with the serialized result. */
    private void deliverActivity(int onFootConfidence) {
        // A single ON_FOOT activity at the given confidence, stamped with wall-clock and
        // elapsed-realtime times.
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.ON_FOOT, onFootConfidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        // setPackage keeps the broadcast inside the app, and the result travels as serialized
        // bytes in the extra.
        app.sendBroadcast(new Intent("com.raizlabs.jonathan_cole.imprivatatestbed.ACTION_ACTIVITY_RECOGNITION")
                .setPackage(app.getPackageName())
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                        SafeParcelableSerializer.serializeToBytes(result)));
        // Idling the main looper runs the receiver now, so each result is recorded before the next
        // step.
        shadowOf(app.getMainLooper()).idle();
    }
}
