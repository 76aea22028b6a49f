/*
 * Immutable snapshot of the night flag and four event times in epoch milliseconds, built by
 * TwilightManager after each recalculation. Two states are equal only when all five values match.
 */
package app.twilight;

import java.text.DateFormat;
import java.util.Date;

public class TwilightState {
    private final boolean night;

    private final long yesterdaySunset;

    private final long todaySunrise;

    private final long todaySunset;

    private final long tomorrowSunrise;

    TwilightState(boolean isNight, long yesterdaySunset, long todaySunrise, long todaySunset, long tomorrowSunrise) {
        this.night = isNight;
        this.yesterdaySunset = yesterdaySunset;
        this.todaySunrise = todaySunrise;
        this.todaySunset = todaySunset;
        this.tomorrowSunrise = tomorrowSunrise;
    }

    /**
     * A null state is never the same, so this doesn't throw on null.
     */
    public boolean sameAs(TwilightState state) {
        return state != null
                && night == state.night
                && yesterdaySunset == state.yesterdaySunset
                && todaySunrise == state.todaySunrise
                && todaySunset == state.todaySunset
                && tomorrowSunrise == state.tomorrowSunrise;
    }

    public boolean isNight() {
        return night;
    }

    @Override
    public boolean equals(Object state) {
        return state instanceof TwilightState && sameAs((TwilightState) state);
    }

    @Override
    public int hashCode() {
        // Every instance hashes to 0, which keeps equal states hashing alike, as equals requires.
        return 0;
    }

    @Override
    public String toString() {
        // Uses the default locale's date-time format; a -1 time from SunTimes prints as one
        // millisecond before the epoch.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return "{TwilightState: "
                + "isNight=" + night
                + ", mYesterdaySunset=" + dateFormat.format(new Date(yesterdaySunset))
                + ", mTodaySunrise=" + dateFormat.format(new Date(todaySunrise))
                + ", mTodaySunset=" + dateFormat.format(new Date(todaySunset))
                + ", mTomorrowSunrise=" + dateFormat.format(new Date(tomorrowSunrise)) +
                '}';
    }
}
