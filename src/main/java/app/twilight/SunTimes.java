/*
 * Computes, for one instant and location, the two times at which the sun crosses the twilight
 * altitude on either side of solar transit, as epoch milliseconds, plus a status flag. compute
 * overwrites the public fields riseTime, setTime and polarStatus, so callers read them right after
 * each call and one instance serves successive calls. The steps go from days since the J2000
 * reference to the mean anomaly, the sun's ecliptic longitude, the local transit and the
 * declination. The last step is the hour angle at which the sun's altitude equals
 * twilightaltitude.
 */
package app.twilight;

public class SunTimes {

    /**
     * Transit plus the half-width, minus the offset; -1 when the altitude is never crossed.
     */
    public long riseTime;
    /**
     * Transit minus the half-width, plus the offset; -1 when the altitude is never crossed.
     */
    public long setTime;
    /**
     * 0 when the sun never drops to the twilight altitude, or when time lies strictly between
     * setTime and riseTime; 1 in every other case.
     */
    public int polarStatus;

    private static final long J2000 = 946728000000L;

    private static final float oomega = 0.01720197f;
    private static final float minmeananomalyofearth = 6.24006f;

    private static final float geometricmeanosun_1 = 0.0334196f;
    private static final float geometricmeanosun_2 = 3.4906598E-4f;
    private static final float geometricmeanosun_3 = 5.236E-6f;

    private static final float longperiapsis_0 = 1.7965931f;
    private static final float longperiapsis_1 = 3.1415927f;

    private static final float julianSolarTransit_0 = 0.0009f;
    private static final float julianSolarTransit_1 = 0.0053f;
    private static final float julianSolarTransit_2 = -0.0069f;

    private static final float astronomicalmeanobliquityofecliptic = 0.4092797f;

    // sun altitude of -6 degrees, in radians
    private static final float twilightaltitude = -0.10471976f;

    private static final float myDegToRad = 0.017453292f;

    private static final long MILLISEC_IN_DAY = 24L * 60L * 60L * 1000L;

    public void compute(long time, double latitude, double longitude, int twilightOffset) {

        // - Get days since J2000 from system time
        long d = time - J2000;
        float daysSinceJ2000 = (float) d / (float) MILLISEC_IN_DAY;

        // - Mean anomaly of the earth
        float meanAnomalyOfEarth = oomega * daysSinceJ2000 + minmeananomalyofearth;

        // - Mean anomaly plus the equation of the center
        float apparentmeanA = (float) (Math.sin(meanAnomalyOfEarth) * geometricmeanosun_1 + meanAnomalyOfEarth
                + Math.sin(meanAnomalyOfEarth * 2.0f) * geometricmeanosun_2
                + Math.sin(meanAnomalyOfEarth * 3.0f) * geometricmeanosun_3);

        float ApparentPositionOfTheSun = apparentmeanA + longperiapsis_0 + longperiapsis_1;

        // Longitude as a fraction of a day, positive westward: 2.5 gives -0.006944.
        double longitude_west_hours = -longitude / 360.0;

        double julianSolarTransitCalc = (daysSinceJ2000 - julianSolarTransit_0)
                - longitude_west_hours;
        // Rounding to a whole day count picks the transit nearest the given time at this
        // longitude.
        double julianSolarTransitCorrected = Math.round(julianSolarTransitCalc)
                + julianSolarTransit_0;
        double JulianTransit_1 = julianSolarTransit_1 * Math.sin(meanAnomalyOfEarth);
        double JulianTransit_2 = julianSolarTransit_2 * Math.sin(2 * ApparentPositionOfTheSun);

        double SolarTransit = julianSolarTransitCorrected + longitude_west_hours +
                JulianTransit_1 + JulianTransit_2;

        double SinSunDeclination = Math.sin(ApparentPositionOfTheSun) *
                Math.sin(astronomicalmeanobliquityofecliptic);

        double SunDeclination = Math.asin(SinSunDeclination);

        double A3deg = Math.sin(twilightaltitude);
        double currentLatitudeRad = myDegToRad * latitude;
        double CosLatitude = Math.cos(currentLatitudeRad);
        double SinLatitude = Math.sin(currentLatitudeRad);
        double CosSunDeclination = Math.cos(SunDeclination);

        // Cosine of the hour angle at which the altitude equals twilightaltitude; outside -1..1 no
        // such crossing exists on this day.
        double H0 = (A3deg - SinLatitude * Math.sin(SunDeclination)) /
                (CosLatitude * CosSunDeclination);

        boolean goodDay = true;

        // At or above 1 the sun stays below the altitude all day; at or below -1 it stays above
        // it.
        if (H0 >= 1.0) {
            goodDay = false;
            polarStatus = 1;
        }

        if (H0 <= -1.0) {
            goodDay = false;
            polarStatus = 0;
        }

        if (goodDay) {
            // hour angle as a fraction of a day
            double h0 = (float) (Math.acos(H0) / (2.0 * Math.PI));

            // The offset is taken off this time and added to setTime, so a positive offset narrows
            // the span between them by twice its value.
            riseTime = Math.round((SolarTransit + h0) * MILLISEC_IN_DAY) + J2000 -
                    twilightOffset;

            setTime = Math.round((SolarTransit - h0) * MILLISEC_IN_DAY) + J2000 +
                    twilightOffset;

            long timeBefore = time;

            if ((setTime < timeBefore) && (riseTime > timeBefore)) {
                polarStatus = 0;
            } else {
                polarStatus = 1;
            }
        } else {
            riseTime = -1;
            setTime = -1;
        }
    }
}
