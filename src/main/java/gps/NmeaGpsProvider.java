/*
 * Converts GPS input into module events. Updates from the connection opened in onStart arrive at
 * onObjectUpdated: raw NMEA sentences are routed by type to parsers that build parameter maps for
 * notifyEvent, Android Location objects become position and speed events, and status maps are
 * re-emitted as state events. ZDA and RMC sentences emit nothing and only fill fixDate, whose
 * calendar date later GGA positions adopt. The GGA and Location paths share lastUpdateTime, which
 * limits position dispatch to one per millisecond.
 */
package gps;

import android.location.Location;
import android.os.Bundle;

import app.cache2.Command;
import app.cache2.ConfigAccessor;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.callback.ObjectListener;

import gps2.GpsProtocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.module.Module;
import app.connection.Connection;

public class NmeaGpsProvider extends Module implements ObjectListener
{
    private Connection device;
    private Long lastTimestamp = null;
    private Integer satelliteCount = 0; // Nombre de satellites en vue
    /**
     * Parses only the leading hhmmss digits, so fractional seconds such as .00 are ignored, and
     * the resulting Date sits on the epoch date until another date is set on it.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
    /**
     * Created by the first ZDA or RMC sentence; while null, GGA positions keep the epoch date from
     * the time-only parse.
     */
    private Calendar fixDate = null; // Pas de date par défaut
    private Calendar lastCalendar = Calendar.getInstance(); // Valeur par défaut
    /**
     * Millisecond time of the last position dispatch, read and written by both the GGA and the
     * Location paths.
     */
    private long lastUpdateTime = 0;
    /**
     * Static, so shared by every instance. setConfig must run before start, which copies gpsType
     * into logCode.
     */
    private static int gpsType, logLevel;


    /**
     * Used by both the GGA and Location paths; the map is modified in place with the local receipt
     * time before it is emitted.
     */
    private void dispatchPosition(Map<String, Object> params)
    {
        params.put("GPS_PARAM_REF_INTERNE", System.currentTimeMillis());
        notifyEvent("GPS_NEW_POSITION", params);
    }
    // Convertit une coordonnée NMEA (ddmm.mmmm) en degrés décimaux
    private double nmeaToDegrees(double nmeaCoord)
    {
        // Integer division keeps the degrees and the remainder is minutes: 4717.115812 gives 47 +
        // 17.115812 / 60, about 47.2853.
        return (((int)nmeaCoord) / 100) + ((nmeaCoord % 100) / 60);
    }
    private void processNmeaSentence(String sentence)
    {
        try
        {
            // Types are found by substring anywhere in the sentence and tested in this order, so
            // the first matching branch wins.
            if (sentence.contains("GGA"))
            {
                GlobalLogger.logWithCode(LogLevel.info, sentence, logLevel);
                long currentTimeMillis = System.currentTimeMillis();

                // Skips a GGA arriving in the same millisecond as the previous position dispatch
                // from either path.
                if (Math.abs(currentTimeMillis - lastUpdateTime) > 0L)
                {
                    lastUpdateTime = currentTimeMillis;
                    dispatchPosition(parseGga(sentence));
                }
            }
            else
            {
                String event;
                Map<String, Object> params;

                if (sentence.contains("GSV"))
                {
                    // Trames GSV: seul le type de constellation est transmis
                    event = "GPS_NEW_RSSI";
                    params = parseGsv(sentence);
                }
                else if (sentence.contains("VTG"))
                {
                    GlobalLogger.logWithCode(LogLevel.info, sentence, logLevel);
                    event = "GPS_NEW_SPEED";
                    params = parseVtg(sentence);
                }
                else if (sentence.contains("ZDA"))
                {
                    // Cette trame-là contient l'heure et la date
                    parseZda(sentence);
                    // Rien n'est diffusé pour cette trame
                    return;
                }
                else if (sentence.contains("RMC"))
                {
                    parseRmc(sentence);
                    return;
                }
                else if (sentence.contains("GLL"))
                {
                    // Ignorée
                    return;
                }
                else
                {
                    // Aucun autre type de trame n'est distribué
                    return;
                }

                notifyEvent(event, params);
            }
        }
        catch (ParseException e)
        {
            // Bad time or date fields raise ParseException and empty ZDA number fields
            // NumberFormatException; the sentence is logged and dropped, while other exception
            // types are not caught here.
            GlobalLogger.logErrorWithCode(LogLevel.warn, getClass().getName(), e, "Erreur dans "
                    + "la decompression" + " de" + " la trame: " + sentence, logCode);
        }
        catch (NumberFormatException e)
        {
            GlobalLogger.logErrorWithCode(LogLevel.warn, getClass().getName(), e, "Erreur dans "
                    + "la decompression" + " de" + " la trame: " + sentence, logCode);
        }
    }
    /**
     * Maps the two-letter talker prefix case-insensitively to a GPS_PARAM_GPS_TYPE value; anything
     * else, including an empty prefix, becomes the unknown value, and the same map is returned.
     */
    private Map<String, Object> addGpsType(Map<String, Object> params, String type)
    {
        params.put("GPS_PARAM_GPS_TYPE",
                type.equalsIgnoreCase("GP")? "GPS_PARAM_GPS_TYPE_VALUE_GP"
                        : type.equalsIgnoreCase("GL")? "GPS_PARAM_GPS_TYPE_VALUE_GL"
                        : type.equalsIgnoreCase("GN")? "GPS_PARAM_GPS_TYPE_VALUE_GNSS"
                                        : "GPS_PARAM_GPS_TYPE_VALUE_UNKNOWN");
        return params;
    }
    private Map<String, Object> parseGga(String gpsSentence) throws ParseException
    {
        Calendar calendar = Calendar.getInstance();
        String[] tokens = gpsSentence.split(",");
        float hdop = 0, altitude = 0;
        String type = "";
        int satCount = 0, fixStatus = 0;
        double latitude = 0., longitude = 0.;
        Date utc = null;

        // Fields are read by position, so missing trailing fields keep their defaults; the
        // ascending order lets the hemisphere fields negate values already set.
        for (int index = 0; index < tokens.length; index++)
        {
            switch (index)
            {
                case 0:
                    // A first field of two characters or fewer yields an empty prefix.
                    type = tokens[index].length() > 2? tokens[index].substring(0,2): "";
                    break;
                case 1:
                    // An empty or non-numeric time field throws ParseException here, so the whole
                    // sentence is dropped even when it reports no fix.
                    utc = timeFormat.parse(tokens[index]);
                    break;
                case 2:
                    // An empty latitude parses to the default 4000, which nmeaToDegrees turns into
                    // 40.0; an empty longitude likewise gives 600, or 6.0.
                    latitude = nmeaToDegrees(CommonUtils.parseDoubleOrDefault(tokens[index], 4000.));
                    break;
                case 3:
                    if (tokens[index].equalsIgnoreCase("S"))
                        latitude *= -1;
                    break;
                case 4:
                    longitude = nmeaToDegrees(CommonUtils.parseDoubleOrDefault(tokens[index], 600.));
                    break;
                case 5:
                    // The letters W and O negate the longitude.
                    if (tokens[index].equalsIgnoreCase("W") || tokens[index].equalsIgnoreCase("O"))
                        longitude *= -1;
                    break;
                case 6:
                    // A missing or unparsable fix quality counts as 0, which selects the no-fix
                    // map below.
                    fixStatus = CommonUtils.parseIntOrDefault(tokens[index], 0);
                    break;
                case 7:
                    satCount = CommonUtils.parseIntOrDefault(tokens[index], 0);
                    break;
                case 8:
                    // HDOP is later scaled by ten and truncated, so 1.5 becomes 15 and an empty
                    // field's default 500 becomes 5000.
                    hdop = (float)CommonUtils.parseDoubleOrDefault(tokens[index], 500.d);
                    break;
                case 9:
                    altitude = (float)CommonUtils.parseDoubleOrDefault(tokens[index], 0.);
                    break;
            }
        }
        Map<String, Object> res;

        // Only a positive fix quality yields coordinates; otherwise the event carries just
        // GPS_PARAM_GPS_OK false and the constellation type.
        if (fixStatus > 0)
        {
            calendar.setTime(utc);

            // Replaces only year, month and day, keeping the hour, minute and second from the GGA
            // time.
            if (fixDate != null)
                calendar.set(fixDate.get(Calendar.YEAR), fixDate.get(Calendar.MONTH),
                        fixDate.get(Calendar.DATE));

            res = fixParams(calendar.getTime(), latitude, longitude, satCount,
                    (int)(hdop * 10f), altitude);
            lastCalendar.setTime(utc);
        }
        else
            res = noFixParams();

        return addGpsType(res, type);
    }
    /**
     * hdop arrives already as an integer: HDOP times ten from GGA, or the rounded accuracy in
     * metres from a Location.
     */
    private Map<String, Object> fixParams(Date refDate, double latitude, double longitude, int nbSat,
            int hdop, double altitude)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("GPS_PARAM_GPS_OK", Boolean.TRUE);
        params.put("GPS_PARAM_HORODATE_GMT", refDate);
        params.put("GPS_PARAM_LATITUDE", latitude);
        params.put("GPS_PARAM_LONGITUDE", longitude);
        params.put("GPS_PARAM_NB_SATELLITE", nbSat);
        params.put("GPS_PARAM_HDOP", hdop);
        params.put("GPS_PARAM_ALTITUDE", altitude);
        return params;
    }
    private Map<String, Object> noFixParams()
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("GPS_PARAM_GPS_OK", Boolean.FALSE);
        return params;
    }

    /**
     * Traitement des trames GSV: seul le type de constellation est retenu.
     */
    private Map<String, Object> parseGsv(String gpsSentence)
    {
        // Only the first field is used; an empty sentence splits into one empty field and yields
        // the unknown type.
        String[] tokens = gpsSentence.split(",");
        String type = "";


        if (tokens.length > 0 && tokens[0].length() > 2)
            type = tokens[0].substring(0,2);

        return addGpsType(newParams(), type);
    }

    /**
     * Satellite count comes from the satellites extra, or 0 without extras; speed is converted
     * from metres per second, so 10 m/s becomes 36 km/h.
     */
    private Map<String, Object> buildLocationParams(Location l)
    {
        int nsat = 0;
        Bundle extras = l.getExtras();

        if (extras != null)
            nsat = extras.getInt("satellites");

        return fullFixParams(CommonUtils.toUtcDate(new Date(l.getTime())), l.getLatitude(),
                l.getLongitude(), nsat, Math.round(l.getAccuracy()), l.getAltitude(),
                l.getSpeed() * (3.6),// Convertir en km/h
                l.getBearing());
    }
    /**
     * Field 1 is the true course, kept as raw text, and field 7 the speed in km/h; a missing or
     * unparsable speed becomes -65535.
     */
    private Map<String, Object> parseVtg(String gpsSentence)
    {
        String[] r = gpsSentence.split(",");
        String cap = "", type = "", vit = "";

        for (int i = 0; i < r.length; i++)
            switch (i)
            {
                case 0:
                    type = r[i].length() > 2? r[i].substring(0,2): "";
                    break;
                case 1:
                    cap = r[i];
                    break;
                case 7:
                    vit = r[i];
                    break;
            }

        return addGpsType(speedParams(CommonUtils.parseDoubleOrDefault(
                vit, -65535.), cap), type);
    }
    /**
     * Formats the bearing with one decimal, 77.52 giving "77.5", while the position event built by
     * fullFixParams carries it as a whole number.
     */
    private Map<String, Object> buildSpeedParams(Location l)
    {
        return speedParams(l.getSpeed() * 3.6,
                String.format("%1$02.1f", new Float(l
                        .getBearing())));
    }
    private Map<String, Object> newParams()
    {
        return new HashMap<String, Object>();
    }
    /**
     * Fills fixDate, creating it if needed, from the time and the day, month and year in fields 1
     * to 4, then tries to set the system clock; an empty number field throws
     * NumberFormatException.
     */
    private void parseZda(String gpsSentence) throws ParseException
    {
        // $GPZDA,191410,19,07,2013,00,00 *42
        // $GNZDA,134808.000,29,03,2010,,*79
        String[] r = gpsSentence.split(",");
        Date utc = null;
        int day = 0, month = 0, year = 0;

        for (int i = 0; i < r.length; i++)
            switch (i)
            {
                case 0:
                    break;
                case 1:
                    utc = timeFormat.parse(r[i]);
                    break;
                case 2:
                    day = Integer.parseInt(r[i]);
                    break;
                case 3:
                    // Calendar months start at 0, so a month field of 07 is stored as 6.
                    month = Integer.parseInt(r[i]) - 1;
                    break;
                case 4:
                    year = Integer.parseInt(r[i]);
                    break;
            }

        if (fixDate == null)
            fixDate = Calendar.getInstance();

        // setTime first loads the time of day, then set overwrites the date; reversing the two
        // would discard the received date.
        fixDate.setTime(utc);
        fixDate.set(year, month, day);
        lastCalendar.setTime(utc);

        // Met à jour l'heure du système avec la date reçue
        if (!CommonUtils.setSystemDate(fixDate.getTime()))
            GlobalLogger.logWithCode(LogLevel.erreur, "Impossible de changer l'heure du système", logCode);
    }
    private Map<String, Object> speedParams(double vit, String cap)
    {
        Map<String, Object> params = newParams();
        params.put("GPS_PARAM_SPEED", vit);
        params.put("GPS_PARAM_CAP", cap);
        return params;
    }
    /**
     * Copies only the ddMMyy date in field 9 into fixDate, leaving its time of day alone; an empty
     * field 9 changes nothing, and unlike ZDA the system clock is not touched.
     */
    private void parseRmc(String gpsSentence)  throws ParseException
    {
        // $GPRMC,083559.00,A,4717.115812,N,00833.914962,E,0.004,77.52,091202,,,A*57
        Calendar calendar = Calendar.getInstance();

        if (fixDate == null)
            fixDate = Calendar.getInstance();

        String[] r = gpsSentence.split(",");

        if (!r[9].equals(""))
        {
            calendar.setTime(dateFormat.parse(r[9]));
            fixDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            fixDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            fixDate.set(Calendar.DATE, calendar.get(Calendar.DATE));
        }
    }
    /**
     * The heading is rounded to a whole-number string, so 77.52 becomes "78".
     */
    private Map<String, Object> fullFixParams(Date refDate, double latitude, double longitude,
            int nSat, int hdop, double altitude, double speedKmph, double heading)
    {
        Map<String, Object> params = fixParams(refDate, latitude, longitude, nSat, hdop, altitude);
        params.put("GPS_PARAM_SPEED", speedKmph);
        params.put("GPS_PARAM_CAP", "" + Math.round(heading));
        return params;
    }
    /**
     * tp becomes the logger code from onStart on; lvl is the code passed when logging raw GGA and
     * VTG sentences.
     */
    public static void setConfig(int tp, int lvl)
    {
        gpsType = tp;
        logLevel = lvl;
    }

    /**
     * Uses the same per-millisecond check as the GGA path, then emits the position before the
     * speed for the same fix.
     */
    private void processLocation(Location location)
    {
        long currentTimeMillis;
        currentTimeMillis = System.currentTimeMillis();
        if (Math.abs(currentTimeMillis - lastUpdateTime) > 0L)
        {
            lastUpdateTime = currentTimeMillis;
            dispatchPosition(buildLocationParams(location));
            notifyEvent("GPS_NEW_SPEED", buildSpeedParams(location));
        }
    }

    @Override
    public void onEvent(Object source, String action, Map<String, Object> param)
    {
    }
    @Override
    protected void onTick()
    {
    }
    @Override
    protected void onCommand(Command command)
    {
    }
    /**
     * Entries are checked in order, so a map holding data is treated as an NMEA sentence even if
     * it also holds a Location or a status type; an unrecognised PARAM_TYPE is ignored.
     */
    @Override
    public void onObjectUpdated(Object source, Map<String, Object> params)
    {
        if (params.containsKey("data"))
            // Une entrée "data" contient une trame NMEA brute
            processNmeaSentence((String)params.get("data"));

        else if (params.containsKey("PARAM_DATA_OBJ"))
            processLocation((Location)params.get("PARAM_DATA_OBJ"));
        else if (params.containsKey("PARAM_TYPE"))
        {
            // Evènements d'état du GPS
            String pt = (String)params.get("PARAM_TYPE");
            if (pt.equals("TYPE_STATUS_GPS"))
            {
                notifyEvent("GPS_STATE_CHANGE", "GPS_ACTIVATED",
                        params.get("GPS_ACTIVATED"));
            }
            else if (pt.equals("TYPE_STATUS_SATELLITE"))
            {
                // Cached for getSatelliteCount before the counts in view and in fix are forwarded.
                satelliteCount = (Integer)params.get("NB_SAT_IN_VUE");
                notifyEvent("GPS_SATELLITES_STATE_CHANGE",
                        "NB_SAT_IN_VUE",
                        params.get("NB_SAT_IN_VUE"),
                        "NB_SAT_IN_FIX",
                        params.get("NB_SAT_IN_FIX"));
            }
            else if (pt.equals("PARAM_TYPE_GPS_ACTIVATION_STATE"))
            {
                notifyEvent("GPS_VALIDATION_CHANGE",
                        "GPS_VALIDATED",
                        params.get("PARAM_TYPE_GPS_ACTIVATION_STATE_GPS_VALIDE"));
            }
        }

    }
    /**
     * Active ou désactive le GPS (bascule). Distinct de stop(), qui arrête le module.
     */
    public void toggleGps()
    {
        ((GpsProtocol)device).activateGps();
    }

    @Override
    protected void onStop()
    {
        device.close();
    }
    public int getSatelliteCount()
    {
        return satelliteCount;
    }
    @Override
    protected boolean onStart()
    {
        logCode = gpsType;
        try
        {
            // The operating mode chooses the extra device entry: SIMULATION adds the GPS_DATA_TEST
            // file under SIMUL_GPS_FICHIER_DATA, GPS_RS232 adds the MODULE_BLUETOOTH address, and
            // GPS or any other mode adds nothing.
            String modeFct = ConfigAccessor.getText("MODE_FONCTIONNEMENT", ""),
                   cle = "MODULE_BLUETOOTH";

            device = new GpsProtocol(logCode);
            Map<String, Object> params = new HashMap<String, Object>();
            String tramesNmea = ConfigAccessor.getString("TRAMES_NMEA", null);
            // TRAME_NMEA falls back to "non" when TRAMES_NMEA is not configured.
            params.put("TRAME_NMEA", tramesNmea == null? "non": tramesNmea);
            params.put("CONTEXT", context);
            params.put("MODE_FONCTIONNEMENT", modeFct);

            if ("SIMULATION".equals(modeFct))
            {
                cle = "SIMUL_GPS_FICHIER_DATA";
                String f = ConfigAccessor.getText("GPS_DATA_TEST", null);
                params.put(cle, f);
            }
            else if ("GPS_RS232".equals(modeFct))
            {
                cle = "MODULE_BLUETOOTH";
                String addr = ConfigAccessor.getText("MODULE_BLUETOOTH", null);
                params.put(cle, addr);
            }
            else if("GPS".equals(modeFct))
            {
                // Aucun paramètre supplémentaire
            }

            device.init(params);
            // Registering this provider as listener routes the device's updates to
            // onObjectUpdated.
            device.addListener(this);
        }
        catch (Exception e)
        {
            // Any setup exception is only logged and the method still returns true, so the module
            // counts as started.
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
                    "Pb à l'init de la gestion GPS", logCode);

        }
        return true;
    }

    /**
     * @return TRUE si le protocole GPS écouté est actif.
     */
    public boolean isRunning()
    {
        // Reads the state from the GpsProtocol created in onStart, so onStart must have run first.
        return ((GpsProtocol)device).isGpsActive();
    }

}
