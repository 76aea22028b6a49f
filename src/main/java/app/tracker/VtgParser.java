/*
 * Extracts course and speed from a comma-separated NMEA VTG sentence by field position and returns
 * them as a parameter map.
 */
package app.tracker;

import java.util.HashMap;
import java.util.Map;

import app.text.CommonUtils;

public class VtgParser
{
    private double speed;
    private String course;

    public void parse(String s)
    {
        String[] values = s.split(",");

        int counter = -1;

        for(String value : values)
        {
            counter++;

            switch(counter)
            {
                case 0:
                    break;
                case 1:
                    // Course is kept as the raw text of field 1, without rounding.
                    course = value;
                    break;
                case 7:
                    // Field 7 is stored without unit conversion, and a bad value becomes -65535.
                    // If field 7 and every field after it are empty, split drops them and the
                    // previous speed stays.
                    speed = CommonUtils.parseDoubleOrDefault(value, -65535);
                    break;
                default:
            }
        }
    }

    public Map<String, Object> toParams()
    {
        Map<String, Object> ret = new HashMap<String, Object>();

        ret.put("GPS_PARAM_SPEED", speed);
        ret.put("GPS_PARAM_CAP", course);

        return ret;
    }

    @Override
    public String toString()
    {
        return "Vitesse: " + speed + " m/s CAP: " + course + " °";
    }
}
