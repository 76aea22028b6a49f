/*
 * Callback interface that receives TwilightState updates.
 */
package app.twilight;

/**
 * Told by TwilightManager of the first twilight state and of each day/night flip.
 */
public interface DayNightListener {

    void onDayNightChanged(TwilightState state);
}
