/*
 * Listens to one sensor type between start and stop, and turns each reading into a magnitude in
 * multiples of Earth gravity. Readings of at least 2.5 g count as shaking. Strong readings that
 * follow each other within half a second form one shake, and only the first of them calls Lua
 * shake_result with the type given to start.
 */
package net.calleto.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

// Reports each shake, once, to Lua shake_result with the kind of sensor that felt it.
public class ShakeDetector implements SensorEventListener {
    // A reading this many times stronger than gravity is a shake.
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    // Strong readings closer than this to the last one belong to the same shake.
    private static final long SHAKE_WINDOW_NS = 500000000L;

    private final SensorManager sensorManager;
    private int kind;
    /**
     * Long.MIN_VALUE marks that no strong reading has been seen yet. It is tested on its own
     * because subtracting it from a timestamp would overflow. The value is kept across stop and
     * start.
     */
    private long lastShakeTimestamp = Long.MIN_VALUE;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(int kind) {
        this.kind = kind;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(kind), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: (40, 0, 9.8) scales to about (4.08, 0, 1.0), a magnitude near 4.2, which
        // counts; (0.5, 0, 9.8) comes to about 1.0 and is dropped.
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        // The stored time moves to every strong reading, so continuous shaking keeps extending the
        // same shake: readings at 0.1 s and 0.2 s give one report.
        boolean newShake = lastShakeTimestamp == Long.MIN_VALUE || event.timestamp - lastShakeTimestamp > SHAKE_WINDOW_NS;
        lastShakeTimestamp = event.timestamp;
        if (newShake) {
            List<Integer> params = new ArrayList<Integer>();
            params.add(kind);
            GameHelper.callLuaFunc("shake_result", params);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
