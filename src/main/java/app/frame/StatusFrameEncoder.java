/*
 * Turns a map of named vehicle readings into compact frames of 8-bit char values. encode chooses
 * real-time or delayed handling from the send-mode entry, and the delayed path then chooses by the
 * data-type entry. Each builder allocates a char array and fills it with small writers that take a
 * position and return the position just after what they wrote, so successive calls chain. The
 * position writers also call encoders that scale time, coordinates, distances and signed ranges
 * into fixed bit widths. The only state shared between calls is the 0..255 sequence counter, which
 * only 'P' event frames consume.
 */
package app.frame;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import status.InscriptionState;
import status.SaveMode;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * One instance keeps one sequence counter, so sequence numbers run on only within the frames
 * encoded by that same instance.
 */
public class StatusFrameEncoder {
    // Fixed payload appended after the header of a type Z inscription frame
    protected static final char[] template = CommonUtils.hexToChars("004B000000000000003038C1085A20543949414C464120202020202033303030575832362020000F26E845727469677265313638353130303030303030303039360B021C3434320A02042D0500E51EF021344000818040018B1003FDFFFFFFFFFFFF52727469677265055D159F");
    /**
     * Padding char for fixed-width string fields and for absent strings.
     */
    private final char fill = ' ';
    /**
     * Used only to tag the warning logged when a relative frame is rejected.
     */
    private final int deviceId;
    /**
     * Last sequence number handed out; -1 means none yet.
     */
    private int sequence;

    public StatusFrameEncoder(int deviceId) {
        // Starting at -1 makes the first nextSequence call return 0.
        this.sequence = -1;
        this.deviceId = deviceId;
    }

    /**
     * Packs the 12-hour clock into 16 bits using Calendar.HOUR (field 10), MINUTE (12) and SECOND
     * (13): hour in bits 12-15, minute in bits 6-11, second in bits 0-5. Example: 14:35:07 gives
     * HOUR 2, so 2<<12 + 35<<6 + 7 = 8192 + 2240 + 7 = 10439. AM/PM is not kept here.
     */
    private int packTime(Date date) {
        Calendar platformCalendar = Calendar.getInstance();
        platformCalendar.setTime(date);
        int encoded = 0 | ((platformCalendar.get(10) & 15) << 12);
        return encoded | ((platformCalendar.get(12) & 63) << 6) | (platformCalendar.get(13) & 63);
    }

    /**
     * Offsets degrees by 40 after scaling to 1/60000 degree (minutes at 1/1000). Example: 48.5
     * gives 2910000 - 2400000 = 510000, which fits in the 20 bits writePosition keeps.
     */
    private long encodeLatitude(double latitude) {
        return Math.round((latitude * 60000.0d) - 2400000.0d);
    }

    /**
     * Offsets degrees by +6 in the same 1/60000 scale. Example: 2.35 gives 141000 + 360000 =
     * 501000.
     */
    private long encodeLongitude(double longitude) {
        return Math.round((60000.0d * longitude) + 360000.0d);
    }

    /**
     * Returns 0, 1, ... 255 and then 0 again; the counter is stored before it is returned, so a
     * wrap is remembered.
     */
    private int nextSequence() {
        int i = this.sequence + 1;
        this.sequence = i;
        if (i > 255) {
            this.sequence = 0;
        }
        return this.sequence;
    }

    /**
     * Total metres capped at km*1000+999 and counted in 20 m steps. Example: 12 km 450 m gives
     * 12450 / 20 = 622; 1500 m is treated as 999.
     */
    private int encodePk(int pkKm, int pkMeters) {
        return ((pkKm * 1000) + (pkMeters > 999 ? 999 : pkMeters)) / 20;
    }

    /**
     * A rounded value of -1000 maps to 255; anything else maps to (value+113)/2 with integer
     * division. Example: -85.4 rounds to -85, giving 28 / 2 = 14.
     */
    private int encodeRadioField(double field) {
        int rounded = (int) Math.round(field);
        if (rounded == -1000) {
            return 255;
        }
        return (rounded + 113) / 2;
    }

    /**
     * Maps 1..4 to 64, 80, 96 and 112 (0x40 plus 0x10 per step); 0 and any other value give 0.
     */
    private int encodeSens(int gpsStatusMinusOne) {
        if (gpsStatusMinusOne == 0) {
            return 0;
        }
        switch (gpsStatusMinusOne) {
            case 1:
                return 64;
            case 2:
                return 80;
            case 3:
                return 96;
            case 4:
                return 112;
            default:
                return 0;
        }
    }

    /**
     * Writes four bytes, most significant first, and returns offset+4. Example: 0x01020304 becomes
     * 1, 2, 3, 4.
     */
    public static int writeInt(char[] buf, int offset, int value) {
        int offset2 = offset + 1;
        buf[offset] = (char) ((value >> 24) & 255);
        int offset3 = offset2 + 1;
        buf[offset2] = (char) ((value >> 16) & 255);
        int offset4 = offset3 + 1;
        buf[offset3] = (char) ((value >> 8) & 255);
        buf[offset4] = (char) (value & 255);
        return offset4 + 1;
    }

    /**
     * Two bytes, high byte first; packTime never exceeds 16 bits, so no mask is needed on the high
     * byte.
     */
    private int writeTime(char[] buf, int offset, Date date) {
        int encoded = packTime(date);
        int offset2 = offset + 1;
        buf[offset] = (char) (encoded >> 8);
        int offset3 = offset2 + 1;
        buf[offset2] = (char) (encoded & 255);
        return offset3;
    }

    /**
     * Five bytes carry two 20-bit values: latitude bits 12-19 and 4-11, then a shared byte holding
     * latitude bits 0-3 in its high nibble and longitude bits 16-19 in its low nibble, then
     * longitude bits 8-15 and 0-7. Higher bits and negative ranges are cut off by the masks.
     */
    private int writePosition(char[] buf, int offset, double latitude, double longitude) {
        long latEncoded = encodeLatitude(latitude);
        long lonEncoded = encodeLongitude(longitude);
        int offset2 = offset + 1;
        buf[offset] = (char) ((latEncoded >> 12) & 255);
        int offset3 = offset2 + 1;
        buf[offset2] = (char) ((latEncoded >> 4) & 255);
        int offset4 = offset3 + 1;
        buf[offset3] = (char) (((latEncoded & 15) << 4) + ((lonEncoded >> 16) & 15));
        int offset5 = offset4 + 1;
        buf[offset4] = (char) ((lonEncoded >> 8) & 255);
        int offset6 = offset5 + 1;
        buf[offset5] = (char) (lonEncoded & 255);
        return offset6;
    }

    /**
     * Fills the same five-byte width as writePosition, so the layout after it keeps the same
     * offsets when no coordinates are known.
     */
    private int writeZeros(char[] buf, int offset) {
        int offset2 = offset + 1;
        buf[offset] = 0;
        int offset3 = offset2 + 1;
        buf[offset2] = 0;
        int offset4 = offset3 + 1;
        buf[offset3] = 0;
        int offset5 = offset4 + 1;
        buf[offset4] = 0;
        int offset6 = offset5 + 1;
        buf[offset5] = 0;
        return offset6;
    }

    /**
     * Nine bytes: route, 16-bit PK high then low, direction code, encoded gap, constant 3, state
     * flags, then constants 227 and 255. Only the low 8 bits of route and of the encoded gap are
     * kept.
     */
    private int writeGeoloc(char[] buf, int offset, int route, int pkKm, int pkM, int sensRaw, int ecart, int stateFlags) {
        int pk = encodePk(pkKm, pkM);
        int sens = encodeSens(sensRaw);
        int encodedEcart = encodeSpeedRange(ecart);
        int offset2 = offset + 1;
        buf[offset] = (char) (route & 255);
        int offset3 = offset2 + 1;
        buf[offset2] = (char) ((pk >> 8) & 255);
        int offset4 = offset3 + 1;
        buf[offset3] = (char) (pk & 255);
        int offset5 = offset4 + 1;
        buf[offset4] = (char) sens;
        int offset6 = offset5 + 1;
        buf[offset5] = (char) (encodedEcart & 255);
        int offset7 = offset6 + 1;
        buf[offset6] = 3;
        int offset8 = offset7 + 1;
        buf[offset7] = (char) (stateFlags & 255);
        int offset9 = offset8 + 1;
        buf[offset8] = 227;
        int offset10 = offset9 + 1;
        buf[offset9] = 255;
        return offset10;
    }

    /**
     * Same nine-byte layout as writeGeoloc, with the five route, PK, direction and gap bytes
     * zeroed, so frame lengths do not change.
     */
    private int writeGeolocNoRoute(char[] buf, int offset, int stateFlags) {
        int offset2 = offset + 1;
        buf[offset] = 0;
        int offset3 = offset2 + 1;
        buf[offset2] = 0;
        int offset4 = offset3 + 1;
        buf[offset3] = 0;
        int offset5 = offset4 + 1;
        buf[offset4] = 0;
        int offset6 = offset5 + 1;
        buf[offset5] = 0;
        int offset7 = offset6 + 1;
        buf[offset6] = 3;
        int offset8 = offset7 + 1;
        buf[offset7] = (char) (stateFlags & 255);
        int offset9 = offset8 + 1;
        buf[offset8] = 227;
        int offset10 = offset9 + 1;
        buf[offset9] = 255;
        return offset10;
    }

    // Packs the AM/PM half, the month and the day of month into two bytes
    public static int writeDate(char[] buf, int offset, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // HOUR_OF_DAY (field 11) selects the top bits: bit 15 is always set and bit 14 marks the
        // afternoon. The month index (field 2) is made 1-based in bits 5-8, and the day (field 5)
        // is in bits 0-4. Example: 7 March at 15:00 gives 49152 + 3*32 + 7 = 49255.
        int header = cal.get(11) >= 12 ? 49152 : 32768;
        int value = (cal.get(2) + 1) * 32;
        int packed = header + value + cal.get(5);
        int offset2 = offset + 1;
        buf[offset] = (char) ((packed >> 8) & 255);
        buf[offset2] = (char) (packed & 255);
        return offset2 + 1;
    }

    /**
     * Three bytes: type marker 2, then the value high byte first; null is written as 0.
     */
    private int writeShort(char[] buf, int offset, Short value) {
        if (value == null) {
            value = (short) 0;
        }
        int offset2 = offset + 1;
        buf[offset] = 2;
        int offset3 = offset2 + 1;
        buf[offset2] = (char) ((value.shortValue() >> 8) & 255);
        buf[offset3] = (char) (value.shortValue() & 255);
        return offset3 + 1;
    }

    /**
     * Length-prefixed text. With len -1 the prefix is the actual length; a null value is written
     * as prefix 1 and a single space. With len of 0 or more the prefix is len, longer text is
     * truncated and shorter text is padded with spaces. Example: "AB" with len 6 gives 6,'A','B'
     * and four spaces, and the method returns offset+7.
     */
    private int writeString(char[] buf, int offset, String value, int len) {
        int offset2;
        int i;
        if (value == null) {
            int offset3 = offset + 1;
            if (len == -1) {
                buf[offset] = 1;
                i = offset3 + 1;
                buf[offset3] = fill;
                offset2 = i;
            } else {
                buf[offset] = (char) len;
                i = offset3;
                while (i < offset3 + len) {
                    offset2 = i + 1;
                    buf[i] = fill;
                    i = offset2;
                }
                offset2 = i;
            }
        } else {
            int offset4 = offset + 1;
            if (len > -1) {
                buf[offset] = (char) len;
                if (value.length() > len) {
                    value = value.substring(0, len);
                }
            } else {
                buf[offset] = (char) value.length();
            }
            value.getChars(0, value.length(), buf, offset4);
            offset2 = value.length() + offset4;
            if (len > -1) {
                int i2 = offset2;
                while (i2 < offset4 + len) {
                    offset2 = i2 + 1;
                    buf[i2] = fill;
                    i2 = offset2;
                }
                offset2 = i2;
            }
        }
        return offset2;
    }

    /**
     * Reads a signed byte as 0..255; -3 becomes 253.
     */
    public static int unsignedByte(byte b) {
        return b >= 0 ? b : 256 + b;
    }

    /**
     * Delayed dispatch on the data type. COMPLETE and PARTIEL share the position frame. Any type
     * not listed gives null.
     */
    private char[] buildDelayed(Map<String, Object> donnees) {
        InscriptionState type = (InscriptionState) donnees.get("DF_PARAM_TYPE_DATA");
        if (type == InscriptionState.COMPLETE || type == InscriptionState.PARTIEL) {
            return buildEventPosition(donnees);
        }
        if (type == InscriptionState.DEBUT_PERIMETRE) {
            return buildAlert(donnees);
        }
        if (type == InscriptionState.RELATIF) {
            return buildRelative(donnees);
        }
        if (type == InscriptionState.ENREGISTREMENT) {
            return buildEnregistrement(donnees);
        }
        if (type != InscriptionState.INSCRIPTION_TETRA_ATHENA_Y) {
            if (type == InscriptionState.INSCRIPTION_TETRA_ATHENA_Z) {
                return buildInscriptionZ(donnees);
            }
            return null;
        }
        return buildInscriptionY(donnees);
    }

    /**
     * Header layout is tag, time (2), position (5) and geoloc (9), which totals 17. An event code
     * adds two bytes plus one sequence byte, which totals 20 and changes the tag from 'O' to 'P'.
     */
    private char[] buildEventPosition(Map<String, Object> donnees) {
        int stateGpio = buildStateFlags(donnees);
        int codeEvenement = -1;
        char[] buffer;
        if (donnees.containsKey("PARAM_CODE_EVENEMENT")) {
            codeEvenement = ((Integer) donnees.get("PARAM_CODE_EVENEMENT")).intValue();
        }
        if (codeEvenement != -1) {
            buffer = new char[20];
            buffer[0] = 'P';
        } else {
            buffer = new char[17];
            buffer[0] = 'O';
        }
        int offset = writeTime(buffer, 1, (Date) donnees.get("GPS_PARAM_HORODATE"));
        // Position is written only when both coordinates are present; otherwise five zero bytes
        // keep the geoloc block at offset 8.
        int offset2 = (donnees.containsKey("GPS_PARAM_LATITUDE") && donnees.containsKey("GPS_PARAM_LONGITUDE")) ? writePosition(buffer, offset, ((Double) donnees.get("GPS_PARAM_LATITUDE")).doubleValue(), ((Double) donnees.get("GPS_PARAM_LONGITUDE")).doubleValue()) : writeZeros(buffer, offset);
        // All five geoloc keys are needed; if any one is absent, the whole block is written in its
        // zeroed form.
        if (donnees.containsKey("GEOLOC_PARAM_ROUTE") && donnees.containsKey("GEOLOC_PARAM_PK_KM") && donnees.containsKey("GEOLOC_PARAM_PK_M") && donnees.containsKey("GEOLOC_PARAM_SENS") && donnees.containsKey("GEOLOC_PARAM_ECART")) {
            offset2 = writeGeoloc(buffer, offset2, ((Integer) donnees.get("GEOLOC_PARAM_ROUTE")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_KM")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_M")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_SENS")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_ECART")).intValue(), stateGpio);
        } else {
            offset2 = writeGeolocNoRoute(buffer, offset2, stateGpio);
        }
        if (codeEvenement != -1) {
            int i = offset2 + 1;
            buffer[offset2] = (char) ((codeEvenement >> 8) & 255);
            int i2 = i + 1;
            buffer[i] = (char) (codeEvenement & 255);
            // The sequence advances only here, so 'O' frames do not use up numbers.
            buffer[i2] = (char) nextSequence();
        }
        return buffer;
    }

    /**
     * Writes 17 chars with tag 'A' and no presence checks, so every GPS and geoloc key must be
     * present; a missing one makes the unboxing throw NullPointerException.
     */
    private char[] buildAlert(Map<String, Object> donnees) {
        char[] buffer = new char[17];
        int stateGpio = buildStateFlags(donnees);
        buffer[0] = 'A';
        int offset = writeTime(buffer, 1, (Date) donnees.get("GPS_PARAM_HORODATE"));
        writeGeoloc(buffer, writePosition(buffer, offset, ((Double) donnees.get("GPS_PARAM_LATITUDE")).doubleValue(), ((Double) donnees.get("GPS_PARAM_LONGITUDE")).doubleValue()), ((Integer) donnees.get("GEOLOC_PARAM_ROUTE")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_KM")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_M")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_SENS")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_ECART")).intValue(), stateGpio);
        return buffer;
    }

    /**
     * Twelve chars: tag 'M', time (2) and the nine-byte geoloc block; no position.
     */
    private char[] buildEnregistrement(Map<String, Object> donnees) {
        int stateGpio = buildStateFlags(donnees);
        char[] buffer = new char[12];
        buffer[0] = 'M';
        int offset = writeTime(buffer, 1, (Date) donnees.get("GPS_PARAM_HORODATE"));
        if (donnees.containsKey("GEOLOC_PARAM_ROUTE") && donnees.containsKey("GEOLOC_PARAM_PK_KM") && donnees.containsKey("GEOLOC_PARAM_PK_M") && donnees.containsKey("GEOLOC_PARAM_SENS") && donnees.containsKey("GEOLOC_PARAM_ECART")) {
            writeGeoloc(buffer, offset, ((Integer) donnees.get("GEOLOC_PARAM_ROUTE")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_KM")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_M")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_SENS")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_ECART")).intValue(), stateGpio);
        } else {
            writeGeolocNoRoute(buffer, offset, stateGpio);
        }
        return buffer;
    }

    private char[] buildRelative(Map<String, Object> donnees) {
        char[] buffer;
        int delta_hms = ((Integer) donnees.get("ACC_PARAM_DELTA_TEMPS")).intValue();
        // Scaled by 30000 (half the absolute scale), rounded, then cut to its low 8 bits by the
        // byte cast. Example: 0.0001 gives 3, and -0.0001 gives -3, which is read as 253.
        int delta_lat = unsignedByte((byte) Math.round(((Double) donnees.get("ACC_PARAM_DELTA_LAT")).doubleValue() * 30000.0d));
        int delta_long = unsignedByte((byte) Math.round(((Double) donnees.get("ACC_PARAM_DELTA_LONG")).doubleValue() * 30000.0d));
        // An out-of-range delta is logged as a warning and the method returns null instead of a
        // frame.
        if (delta_hms >= 256 || delta_lat >= 256 || delta_long >= 256) {
            GlobalLogger.logWithCode(LogLevel.warn, "Donnée relative non coherente delta_hms=" + delta_hms + " delta_lat=" + delta_lat + " delta_long=" + delta_long, this.deviceId);
            buffer = null;
        } else {
            // Four chars: tag 'B' and the three single-byte deltas.
            buffer = new char[]{'B', (char) delta_hms, (char) delta_lat, (char) delta_long};
        }
        return buffer;
    }

    /**
     * The Y and Z registration frames are built the same way in both send modes; every other type
     * takes the fixed real-time layout.
     */
    private char[] buildRealTime(Map<String, Object> donnees) {
        InscriptionState type = (InscriptionState) donnees.get("DF_PARAM_TYPE_DATA");
        if (type == InscriptionState.INSCRIPTION_TETRA_ATHENA_Y) {
            return buildInscriptionY(donnees);
        }
        if (type == InscriptionState.INSCRIPTION_TETRA_ATHENA_Z) {
            return buildInscriptionZ(donnees);
        }
        return buildRealTimeFrame(donnees);
    }

    /**
     * 27 chars with no tag byte: time 0-1, position 2-6, geoloc 7-15, HDOP 16, radio field 17,
     * three zero bytes 18-20, speed 21, heading 22 and identifier 23-26. All GPS, radio and geoloc
     * entries must be present for the unboxing to succeed.
     */
    private char[] buildRealTimeFrame(Map<String, Object> donnees) {
        char[] buffer = new char[27];
        int stateGpio = buildStateFlags(donnees);
        int hdop = clampHdop(((Integer) donnees.get("GPS_PARAM_HDOP")).intValue());
        int champ_rssi = encodeRadioField(((Double) donnees.get("RADIO_PARAM_CHAMP")).doubleValue());
        int speedInt = (int) Math.round(((Double) donnees.get("GPS_PARAM_SPEED")).doubleValue());
        int course = encodeHeading(((Integer) donnees.get("GPS_PARAM_CAP")).intValue());
        // A missing or unparseable terminal identifier falls back to 0.
        int identifiant = CommonUtils.parseIntOrDefault((String) donnees.get("TERMINAL_PARAM_IDENTIFIANT"), 0);
        int offset = writePosition(buffer, writeTime(buffer, 0, (Date) donnees.get("GPS_PARAM_HORODATE")), ((Double) donnees.get("GPS_PARAM_LATITUDE")).doubleValue(), ((Double) donnees.get("GPS_PARAM_LONGITUDE")).doubleValue());
        int offset2 = writeGeoloc(buffer, offset, ((Integer) donnees.get("GEOLOC_PARAM_ROUTE")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_KM")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_PK_M")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_SENS")).intValue(), ((Integer) donnees.get("GEOLOC_PARAM_ECART")).intValue(), stateGpio);
        int i = offset2 + 1;
        buffer[offset2] = (char) (hdop & 255);
        int i2 = i + 1;
        buffer[i] = (char) (champ_rssi & 255);
        int i3 = i2 + 1;
        buffer[i2] = 0;
        int i4 = i3 + 1;
        buffer[i3] = 0;
        int i5 = i4 + 1;
        buffer[i4] = 0;
        int i6 = i5 + 1;
        // Only the low 8 bits of the rounded speed are kept, so 300 becomes 44.
        buffer[i5] = (char) (speedInt & 255);
        buffer[i6] = (char) (course & 255);
        writeInt(buffer, i6 + 1, identifiant);
        return buffer;
    }

    /**
     * Builds into a 500-char scratch array and then copies only the used prefix. The header is
     * time (2), marker 4 and the four-byte identifier. After that come length-prefixed strings:
     * the vehicle name fixed at 20, the software name and the PK and motorway table names at their
     * own lengths, space-filled blocks of 6, 8, 4 and 8, and a tagged serial number.
     */
    private char[] buildInscriptionY(Map<String, Object> donnees) {
        char[] buffer = new char[500];
        int identifiant = CommonUtils.parseIntOrDefault((String) donnees.get("TERMINAL_PARAM_IDENTIFIANT"), 0);
        // Without an explicit registration time, the current time passed through
        // CommonUtils.toUtcDate is used.
        Date d_date = donnees.containsKey("INSCRIPTION_PARAM_HORODATE") ? (Date) donnees.get("INSCRIPTION_PARAM_HORODATE") : CommonUtils.toUtcDate(new Date());
        int offset = writeTime(buffer, 0, d_date);
        buffer[offset] = 4;
        int position = writeInt(buffer, offset + 1, identifiant);
        int offset2 = writeString(buffer, position, (String) donnees.get("INSCRIPTION_PARAM_NOM_VEHICULE"), 20);
        int i = writeString(buffer, offset2, null, 6);
        int i2 = writeString(buffer, i, (String) donnees.get("INSCRIPTION_PARAM_NOM_LOGICIEL"), -1);
        int i3 = writeString(buffer, i2, null, 8);
        int i4 = writeString(buffer, i3, (String) donnees.get("INSCRIPTION_PARAM_NOM_TABLE_PK"), -1);
        int i5 = writeString(buffer, i4, null, 8);
        int i6 = writeString(buffer, i5, null, 6);
        int i7 = writeString(buffer, i6, null, 8);
        int i8 = writeString(buffer, i7, (String) donnees.get("INSCRIPTION_PARAM_NOM_TABLE_AUTOROUTE"), -1);
        int i9 = writeShort(buffer, i8, (Short) donnees.get("INSCRIPTION_PARAM_NUM_SERIE"));
        int i10 = writeString(buffer, i9, null, 4);
        int i11 = writeString(buffer, i10, null, 8);
        char[] fin = new char[i11];
        System.arraycopy(buffer, 0, fin, 0, i11);
        return fin;
    }

    /**
     * Same seven-byte header as the Y frame, then the fixed template copied unchanged, and the
     * result trimmed to header plus template length.
     */
    private char[] buildInscriptionZ(Map<String, Object> donnees) {
        char[] buffer = new char[500];
        int identifiant = CommonUtils.parseIntOrDefault((String) donnees.get("TERMINAL_PARAM_IDENTIFIANT"), 0);
        Date d_date = donnees.containsKey("INSCRIPTION_PARAM_HORODATE") ? (Date) donnees.get("INSCRIPTION_PARAM_HORODATE") : CommonUtils.toUtcDate(new Date());
        int offset = writeTime(buffer, 0, d_date);
        buffer[offset] = 4;
        int offset2 = writeInt(buffer, offset + 1, identifiant);
        System.arraycopy(template, 0, buffer, offset2, template.length);
        int offset3 = offset2 + template.length;
        char[] fin = new char[offset3];
        System.arraycopy(buffer, 0, fin, 0, offset3);
        return fin;
    }

    /**
     * The id is formatted as at least two uppercase hex digits. Example: 26 gives "7F1A",
     * "8210021A" and "8210031A". Values above 255 give more digits.
     */
    public static String[] buildCommandStrings(int idServeur) {
        String idStr = String.format("%02X", Integer.valueOf(idServeur));
        return new String[]{"7F" + idStr, "821002" + idStr, "821003" + idStr};
    }

    /**
     * Halves the heading so that 0..359 fits in a byte; 359 becomes 179.
     */
    private int encodeHeading(int course) {
        return course / 2;
    }

    /**
     * Reads four elements as bytes, most significant first. Each element must hold 0..255, because
     * a negative short would be sign-extended into the higher bytes.
     */
    public static int readInt(short[] in, int pos) {
        int pos2 = pos + 1;
        int value = in[pos] << 24;
        int pos3 = pos2 + 1;
        int value2 = value + (in[pos2] << 16);
        return value2 + (in[pos3] << 8) + in[pos3 + 1];
    }

    /**
     * Piecewise compression of a signed value into one byte, with finer steps near zero. Positive
     * values go to 0..127: 150 gives 50 + 50/4 = 62, and 1000 or more gives 127. Negative values
     * go into the upper half: -150 gives 206 + (-50/4) = 194, and anything below -1020 gives 128.
     * Division truncates toward zero, so -1 gives 256, which writeGeoloc masks to 0.
     */
    private int encodeSpeedRange(int speed) {
        if (speed >= 0) {
            if (speed <= 100) {
                return speed / 2;
            }
            if (speed <= 200) {
                return ((speed - 100) / 4) + 50;
            }
            if (speed < 380) {
                return ((speed - 200) / 8) + 75;
            }
            if (speed < 1000) {
                return ((speed - 360) / 20) + 95;
            }
            return 127;
        } else if (speed >= -100) {
            return (speed / 2) + 256;
        } else {
            if (speed >= -200) {
                return ((speed + 100) / 4) + 206;
            }
            if (speed > -380) {
                return ((speed + 200) / 8) + 181;
            }
            if (speed >= -1020) {
                return ((speed + 360) / 20) + 161;
            }
            return 128;
        }
    }

    /**
     * Sets bit 1, 2, 4 or 8 for each of the four inputs that is present and true; an absent key
     * counts as false. Example: raking and sign both on gives 2|8 = 10.
     */
    private int buildStateFlags(Map<String, Object> donnees) {
        int stateGpio = 0;
        if (donnees.containsKey("ETAT_ENTREE_SALAGE") && ((Boolean) donnees.get("ETAT_ENTREE_SALAGE")).booleanValue()) {
            stateGpio = 0 | 1;
        }
        if (donnees.containsKey("ETAT_ENTREE_RACLAGE") && ((Boolean) donnees.get("ETAT_ENTREE_RACLAGE")).booleanValue()) {
            stateGpio |= 2;
        }
        if (donnees.containsKey("ETAT_ENTREE_QDB") && ((Boolean) donnees.get("ETAT_ENTREE_QDB")).booleanValue()) {
            stateGpio |= 4;
        }
        return (!donnees.containsKey("ETAT_ENTREE_PANNEAU") || !((Boolean) donnees.get("ETAT_ENTREE_PANNEAU")).booleanValue()) ? stateGpio : stateGpio | 8;
    }

    /**
     * Caps only the upper end at 63, the largest 6-bit value.
     */
    private int clampHdop(int hdop) {
        return Math.min(hdop, 63);
    }

    /**
     * Entry point. The send mode picks real-time or delayed encoding, and any other mode,
     * including an absent one, returns null.
     */
    public char[] encode(Map<String, Object> donnees) {
        SaveMode envoi = (SaveMode) donnees.get("DF_PARAM_TYPE_ENVOI");
        if (envoi == SaveMode.TEMPS_REEL) {
            return buildRealTime(donnees);
        }
        if (envoi == SaveMode.DIFFERE) {
            return buildDelayed(donnees);
        }
        return null;
    }
}
