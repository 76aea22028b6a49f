/*
 * Parses one comma-separated NMEA RMC sentence into validity, position, speed, course and a
 * combined date-time, exposed through toParams. Fields are handled by position in one pass, and
 * later steps rely on earlier ones: hemisphere letters negate the coordinate just parsed, and the
 * date field is merged into the time from field 1. Values absent from a sentence keep those of the
 * previous parse on the same instance.
 */
package app.tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.text.CommonUtils;

public class RmcParser
{
    private double longitude;
    private double latitude;
    private String course;
    private double speed;

    private boolean valid;

    private String sentenceId;
    private Date date;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

    /**
     * Set at the start of parse, so it stays true even when parse throws part way through.
     */
    private boolean parsed = false;

    /**
     * Rounds a decimal string to the nearest integer as text, so 84.4 gives 84 and 84.5 gives 85.
     * An empty or unparsable field yields an empty string.
     */
    private String roundToString(String value)
    {
        String roundedValue = "";

        try
        {
            Float f = Float.parseFloat(value);

            int valRounded = Math.round(f);
            roundedValue = "" + valRounded;
        }
        catch(Exception e)
        {
        }

        return roundedValue;
    }

    public void parse(String s) throws ParseException
    {
        parsed = true;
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
                    // Holds only the time of day on the epoch date until field 9 supplies the
                    // calendar date. An empty time field throws ParseException.
                    date = timeFormat.parse(values[counter]);
                    break;
                case 2:
                    // Only status A counts as valid. Any other letter gives false.
                    valid = value.equalsIgnoreCase("A");
                    break;
                case 3:
                    latitude = toDegrees(CommonUtils.parseDoubleOrDefault(value, 4000));
                    break;
                case 4:
                    if(value.equalsIgnoreCase("S"))
                    {
                        latitude *= -1;
                    }
                    break;
                case 5:
                    longitude = toDegrees(CommonUtils.parseDoubleOrDefault(value, 600));
                    break;
                case 6:
                    if(value.equalsIgnoreCase("W") || value.equalsIgnoreCase("O"))
                    {
                        longitude *= -1;
                    }
                    break;
                case 7:
                    // The -65535 fallback marks a missing or bad value, which leaves the previous
                    // speed untouched. Otherwise knots times 1.852 gives km/h, so 10 knots becomes
                    // 18.52.
                    double speed = CommonUtils.parseDoubleOrDefault(value, -65535);

                    if(speed > -65535)
                    {
                        this.speed = speed * 1.852;
                    }
                    break;
                case 8:
                    course = roundToString(value);
                    break;
                case 9:

                    Calendar calTime = Calendar.getInstance();
                    Calendar calDate = Calendar.getInstance();
                    Calendar calResult;

                    // With a ddMMyy field such as 230394, year, month and day are copied onto the
                    // parsed time, giving that date at the time of day from field 1. An empty
                    // field leaves the epoch date in place.
                    if(!values[counter].equals(""))
                    {
                        calTime.setTime(dateFormat.parse(values[counter]));

                        calDate.setTime(date);

                        calDate.set(Calendar.YEAR, calTime.get(Calendar.YEAR));
                        calDate.set(Calendar.MONTH, calTime.get(Calendar.MONTH));
                        calDate.set(Calendar.DAY_OF_MONTH, calTime.get(Calendar.DAY_OF_MONTH));

                        calResult = calDate;

                        date = calResult.getTime();
                    }

                    break;
                case 10:
                    break;
                default:
            }

        }

    }

    public boolean isParsed()
    {
        return parsed;
    }

    protected double toDegrees(double coordinate)
    {
        // Same integer-division conversion as in GgaParser: 5123.4 gives 51 + 23.4/60 = 51.39.
        int degree = (int) coordinate / 100;
        double mn = coordinate % 100;

        return ((double) degree) + (mn / 60);
    }


    /**
     * Speed is in km/h. Course is the rounded text, which is null before any course field has been
     * read.
     */
    public Map<String, Object> toParams()
    {
        Map<String, Object> ret = new HashMap<String, Object>();

        ret.put("GPS_PARAM_GPS_OK", valid);

        ret.put("GPS_PARAM_HORODATE_GMT", date);

        ret.put("GPS_PARAM_LATITUDE", latitude);
        ret.put("GPS_PARAM_LONGITUDE", longitude);
        ret.put("GPS_PARAM_SPEED", speed);
        ret.put("GPS_PARAM_CAP", course);

        return ret;
    }

    @Override
    public String toString()
    {
        return "Heure: " + date + " Latitude: " + latitude + " Longitude: " + longitude;
    }

}
