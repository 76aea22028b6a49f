package vue.activite;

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
import android.widget.TextView;

import app.calc.SensorModule;
import app.factory.AppModules;
import app.module.Module;
import fr.evvolia.king.R;
import services.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The PTI screen (an EventFragmentActivity) with the "calculpti" module (SensorModule) created
 * through ServiceLocator, as MainService.loadModules does for the "pti" licence.
 */
@RunWith(RobolectricTestRunner.class)
public class VActPtiTest {

    private SensorManager sensors;
    private Sensor accelerometer;
    private Sensor magnetometer;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        AppModules.install();
    }

    @After
    public void tearDown() {
        AppModules.shutdown();
    }

    /** Gravity for a device pitched by the given angle, and a field across it. */
    private void tilt(double degrees) {
        double a = Math.toRadians(degrees);
        float[] gravity = {0f, (float) (-9.81 * Math.sin(a)), (float) (9.81 * Math.cos(a))};
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, gravity).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{0f, 30f, -20f}).build(), magnetometer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenShowsTheTiltThatTheModuleEmits() {
        final List<Intent> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { states.add(intent); }
        }, new IntentFilter("ACTIVITY_STATE_CHANGE"));

        Module module = ServiceLocator.getInstance().getModule("calculpti");
        ActivityController<VAct_PTI> controller = Robolectric.buildActivity(VAct_PTI.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(sensors).hasListener((SensorModule) module, accelerometer));
        assertEquals(1, states.size());
        assertEquals(VAct_PTI.class.getName(), states.get(0).getStringExtra("ACTIVITY_STATE_CHANGE_PARAM_ACTIVITY_ID"));
        assertTrue(states.get(0).getBooleanExtra("ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", false));

        tilt(40);
        TextView orientation = controller.get().findViewById(R.id.main_lblInclinaison);
        assertEquals("40°", orientation.getText().toString());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, states.size());
        assertTrue(!states.get(1).getBooleanExtra("ACTIVITY_STATE_CHANGE_PARAM_VIBILITY_VALUE", true));
        // Paused, the screen no longer listens to the module.
        tilt(50);
        assertEquals("40°", orientation.getText().toString());
    }
}
