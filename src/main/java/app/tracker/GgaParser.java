/*
 * Parses one comma-separated NMEA GGA sentence by field position and exposes the result as a
 * parameter map. Coordinates in ddmm.mmmm form are converted to decimal degrees and then signed by
 * the hemisphere letter that follows. toParams reports whatever the last parse left. Fields absent
 * from a sentence keep their previous values, so one instance carries state from sentence to
 * sentence.
 */
package app.tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.text.CommonUtils;

public class GgaParser
{
    private double longitude;
    private double latitude;
    private int fixQuality;
    private int satellites;
    private int hdop;
    private double altitude;

    private String sentenceId;
    private Date utcTime;

    /**
     * SimpleDateFormat keeps mutable state, so an instance must not be parsed from several threads
     * at once.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    public void parse(String s) throws ParseException
    {
        // String.split drops trailing empty fields, so a sentence ending in empty fields just ends
        // the loop early.
        String[] values = s.split(",");

        int counter = -1;

        for(String value : values)
        {
            counter++;

            switch(counter)
            {
                case 0:
                    sentenceId = value;
                    break;
                case 1:
                    // Only HHmmss is read, so the Date falls on the epoch day in the default time
                    // zone. An empty or malformed field throws ParseException, leaving earlier
                    // fields already updated.
                    utcTime = timeFormat.parse(values[counter]);
                    break;
                case 2:
                    // An unparsable latitude falls back to 4000, which toDegrees turns into 40.0
                    // degrees.
                    latitude = toDegrees(CommonUtils.parseDoubleOrDefault(value, 4000));
                    break;
                case 3:
                    // The sign is applied to the latitude parsed in the previous field, so field
                    // order matters.
                    if(value.equalsIgnoreCase("S"))
                    {
                        latitude *= -1;
                    }
                    break;
                case 4:
                    longitude = toDegrees(CommonUtils.parseDoubleOrDefault(value, 600));
                    break;
                case 5:
                    // "W" or "O", in any case, negates longitude.
                    if(value.equalsIgnoreCase("O") || value.equalsIgnoreCase("W"))
                    {
                        longitude *= -1;
                    }
                    break;
                case 6:
                    fixQuality = CommonUtils.parseIntOrDefault(value, 0);
                    break;
                case 7:
                    satellites = CommonUtils.parseIntOrDefault(value, 0);
                    break;
                case 8:
                    // HDOP is stored as an int in tenths. For example, 2.5 becomes 25, and a
                    // missing value defaults to 10, giving 100.
                    hdop = (int) (CommonUtils.parseDoubleOrDefault(value, 10f) * 10);
                    break;
                case 9:
                    // Altitude passes through float, so only single precision survives.
                    altitude = (float) CommonUtils.parseDoubleOrDefault(value, 0);
                    break;
                case 10:
                    break;
                case 11:
                    break;
                case 12:
                    break;
                case 13:
                    break;
                default:
            }

        }

    }

    protected double toDegrees(double coordinate)
    {
        // The cast happens before the division, so integer division yields whole degrees. For
        // example, 4807.038 gives 48 degrees plus 7.038 minutes, which is 48.1173.
        int degree = (int) coordinate / 100;
        double mn = coordinate % 100;

        return ((double) degree) + (mn / 60);
    }


    public Map<String, Object> toParams()
    {
        Map<String, Object> ret = new HashMap<String, Object>();

        ret.put("GPS_PARAM_GPS_OK", fixQuality > 0);
        ret.put("GPS_PARAM_HORODATE_GMT", utcTime);
        ret.put("GPS_PARAM_LATITUDE", latitude);
        ret.put("GPS_PARAM_LONGITUDE", longitude);
        ret.put("GPS_PARAM_NB_SATELLITE", satellites);
        ret.put("GPS_PARAM_HDOP", hdop);
        ret.put("GPS_PARAM_ALTITUDE", altitude);

        return ret;
    }

    @Override
    public String toString()
    {
        return "Heure: " + utcTime + " Latitude: " + latitude + " Longitude: " + longitude;
    }
}
