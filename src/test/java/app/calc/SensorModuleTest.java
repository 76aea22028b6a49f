/*
 * Drives the "calculpti" module through Robolectric's shadow sensor manager and checks what it
 * broadcasts locally under SensorModule's class name. The test listens for those intents, installs
 * the modules, sends readings and moves the main looper's clock. An upright reading must give a
 * tilt broadcast with a pitch near -90°. A flat reading must give no alarm at 29 s, then an alarm
 * whose state extra is true once 31 s have passed.
 */
package app.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.factory.AppModules;
import services.ServiceLocator;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** PTI ("calculpti"): tilt from the accelerometer and the magnetometer, alarm after 30 s lying down. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.text"}) // CommonUtils' clock follows Robolectric's
public class SensorModuleTest {

    @After
    public void tearDown() {
        // Runs after each test, a failed one too, so the modules installed here do not keep
        // running into the next test.
        AppModules.shutdown();
    }

    @Test
    public void tiltReportedAndAlarmAfterThirtySecondsLyingDown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, new IntentFilter(SensorModule.class.getName()));

        AppModules.install();
        // Only the lookup matters here: the returned module is unused, and the test reaches it
        // only through sensor events and broadcasts.
        ServiceLocator.getInstance().getModule("calculpti");

        // Standing: the phone upright, pitch -90°.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0, 20, -40}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
        Intent tilt = null;
        // Keeps the last tilt broadcast. If none came, tilt stays null and the assertion below
        // fails with a NullPointerException.
        for (Intent intent : received) {
            if ("BROADCAST_PTI_ORIENTATION".equals(intent.getStringExtra("action"))) tilt = intent;
        }
        // Passes for any pitch from -91° to -89°.
        assertEquals(-90f, tilt.getFloatExtra("PARAM_EVT_BROADCAST_PTI_ORIENTATION_X", 0), 1f);
        // Cleared so the alarm checks below see only broadcasts sent after the phone goes flat.
        received.clear();

        // Lying down: flat, then 30 s without getting up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        // Virtual time moves 29 s, just under the 30 s the alarm needs. The real pause and the
        // idle give work from other threads time to reach the main looper, so the no-alarm check
        // cannot pass merely because delivery was late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.stream().noneMatch(i -> "BROADCAST_PTI_ALARME".equals(i.getStringExtra("action"))));
        // Two more seconds bring the lying time to 31 s, past the threshold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent alarm = null;
        // Polls at most 30 times, 100 ms apart, so the alarm may arrive up to about 3 s of real
        // time later.
        for (int i = 0; i < 30 && alarm == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if ("BROADCAST_PTI_ALARME".equals(intent.getStringExtra("action"))) alarm = intent;
            }
        }
        assertTrue(alarm != null && alarm.getBooleanExtra("PARAM_EVT_BROADCAST_PTI_ALARME_ETAT", false));
    }
}
