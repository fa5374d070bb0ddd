// Stand-in for the device's one-shot (trigger) sensors, such as significant motion, which
// Robolectric's SensorManager shadow lacks. It keeps the listeners requested for each sensor and,
// on trigger(), fires them once and disarms them, as the device does. The system's SensorManager
// is a SystemSensorManager, so this shadow extends Robolectric's one and keeps all it does.
package com.zenvovo.stubs.sensors;

import android.hardware.Sensor;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
public class ShadowTriggerSensorManager extends ShadowSensorManager {

    private final List<TriggerEventListener> listeners = new ArrayList<>();
    private final List<Sensor> sensors = new ArrayList<>();

    @Implementation
    protected boolean requestTriggerSensorImpl(TriggerEventListener listener, Sensor sensor) {
        listeners.add(listener);
        sensors.add(sensor);
        return true;
    }

    @Implementation
    protected boolean cancelTriggerSensorImpl(TriggerEventListener listener, Sensor sensor,
            boolean disable) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener && (sensor == null || sensors.get(i) == sensor)) {
                listeners.remove(i);
                sensors.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Fires the listeners armed for the sensor; each is disarmed before it is called. */
    public void trigger(Sensor sensor) {
        List<TriggerEventListener> armed = new ArrayList<>();
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (sensors.get(i) == sensor) {
                armed.add(0, listeners.remove(i));
                sensors.remove(i);
            }
        }
        for (TriggerEventListener listener : armed) {
            TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class,
                    ClassParameter.from(int.class, 1));
            event.sensor = sensor;
            event.timestamp = SystemClock.elapsedRealtimeNanos();
            event.values[0] = 1f;
            listener.onTrigger(event);
        }
    }
}
