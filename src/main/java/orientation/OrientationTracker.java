package orientation;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Reduces the raw angle to quarter-turn steps 0 to 3 and reports a step only when it changes.
 */
public abstract class OrientationTracker extends OrientationEventListener
{
    private int lastOrientation = -1;
    private Context context;

    /**
     * Constructeur.
     *
     * @param context le contexte dans lequel l'appareil s'execute
     */
    public OrientationTracker(Context context)
    {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.context = context;
    }

    /**
     * La fonction appelée à chaque changement d'orientation.
     *
     * @param orientation la nouvelle orientation de l'appareil (0 a 3, par quart de tour)
     */
    public abstract void onRotationChanged(int orientation);

    /**
     * Oublie la derniere orientation, pour que la prochaine mesure soit de nouveau signalee.
     */
    public void prepare()
    {
        lastOrientation = -1;
    }

    /**
     * Appelée quand l'orientation de l'appareil a changé.
     *
     * @param orientation l'orientation de l'appareil
     */
    @Override
    public void onOrientationChanged(int orientation)
    {
        // Stays -1 for angles in the dead zones, so 25 degrees keeps the last reported step.
        int newOrientation = -1;

        // les angles hors des zones de 40 degres autour de chaque quart de tour sont ignores
        if(orientation >= 340 || orientation < 20)
        {
            newOrientation = 0;
        }
        else if(orientation >= 70 && orientation < 110)
        {
            newOrientation = 1;
        }
        else if(orientation >= 160 && orientation < 200)
        {
            newOrientation = 2;
        }
        else if(orientation >= 250 && orientation < 290)
        {
            newOrientation = 3;
        }

        // The -1 check is needed because -1 is below 20 and would otherwise map to step 0.
        if(lastOrientation != newOrientation && orientation != -1 && newOrientation != -1)
        {
            lastOrientation = newOrientation;
            onRotationChanged(newOrientation);
        }
    }
}
