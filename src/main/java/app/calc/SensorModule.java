/*
 * Computes device orientation from the accelerometer and the magnetometer and raises an alarm
 * after a long period at low tilt. Each sensor sample updates the latest reading for its type,
 * recomputes the rotation matrix and orientation, and broadcasts the angles. While the pitch stays
 * under 30 degrees, a deadline 30 s ahead is set once; onTick raises the alarm when it passes, and
 * any pitch of 30 degrees or more clears both the deadline and the alarm.
 */
package app.calc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.cache2.Command;
import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;
import app.module.Module;
import app.text.CommonUtils;

import java.util.Map;

public class SensorModule extends Module implements SensorEventListener, ReceiverListener {

    private NotificationManager notificationManager;
    private final int alarmDelayMs = 30000;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];
    /**
     * Zero means no deadline is set; otherwise it holds the time at which the alarm becomes due.
     */
    private long stillSinceMs = 0;
    private boolean alarmRaised = false;
    private LocalBroadcastHelper notifier;

    @Override
    public void onAction(ActionReceiver actionReceiver) {

    }

    @Override
    public void onEvent(Object source, String event, Map<String, Object> params) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the reference to the latest array is kept, and each recomputation pairs it with
            // the other sensor's most recent reading.
            accelerometerValues = event.values;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = event.values;
        }

        float[] R = new float[9];
        float[] orientation = new float[3];

        // getRotationMatrix returns false when the readings cannot yield a matrix, for example
        // before an accelerometer sample has arrived, and the sample is then dropped without any
        // broadcast.
        if (!SensorManager.getRotationMatrix(R, null, accelerometerValues, magnetometerValues)) {
            return;
        }

        SensorManager.getOrientation(R, orientation);

        // getOrientation fills the array in radians as azimuth, pitch and roll, so each angle is
        // converted here.
        float azimuth = (float) Math.toDegrees(orientation[0]); // angle azimut en degrés
        float pitch = (float) Math.toDegrees(orientation[1]); // angle d'inclinaison en degrés
        float roll = (float) Math.toDegrees(orientation[2]);

        // The broadcast labels pitch as X, roll as Y and azimuth as Z.
        notifier.send("BROADCAST_PTI_ORIENTATION", "PARAM_EVT_BROADCAST_PTI_ORIENTATION_X", pitch, "PARAM_EVT_BROADCAST_PTI_ORIENTATION_Y", roll, "PARAM_EVT_BROADCAST_PTI_ORIENTATION_Z", azimuth);

        if (Math.abs(pitch) < 30) {
            // The deadline is set only on the first low-tilt sample. If pitch is 10 degrees at
            // time t, the deadline is t+30000 ms, and later low-tilt samples keep that deadline.
            if (stillSinceMs == 0) {
                stillSinceMs = CommonUtils.currentTimeMillisPlus(alarmDelayMs);
            }
        } else {
            stillSinceMs = 0;
            // A false alarm state is broadcast on every high-tilt sample, even when no alarm was
            // raised.
            setAlarmState(false);
        }
    }

    private void setAlarmState(boolean raised) {
        alarmRaised = raised;
        notifier.send("BROADCAST_PTI_ALARME", "PARAM_EVT_BROADCAST_PTI_ALARME_ETAT", alarmRaised);
    }

    @Override
    protected void onTick() {
        // alarmRaised keeps the alarm from being broadcast again on every tick once it has been
        // raised.
        if (stillSinceMs > 0 && CommonUtils.isTimeoutElapsed(stillSinceMs) && !alarmRaised) {
            setAlarmState(true);
        }
    }

    @Override
    protected void onCommand(Command command) {

    }

    @Override
    protected void onStop() {
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
    }

    @Override
    protected boolean onStart() {
        // The notifier is created before the listeners are registered, because onSensorChanged
        // sends through it from the first sample.
        notifier = new LocalBroadcastHelper(getClass(), (ContextWrapper) context, this);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_UI);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, magnetometer,SensorManager.SENSOR_DELAY_UI);
        return true;
    }
}
