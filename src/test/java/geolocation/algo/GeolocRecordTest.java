/*
 * Feeds position maps to DataGenerator under a fake clock. It checks the SendRequests it returns
 * and, field by field, the char frames StatusFrameEncoder builds from them. fix builds a complete
 * position with a chosen latitude and direction. encode merges a request's geoloc map, send type,
 * data type and params into one map. Time moves only through the now field, which generator.clock
 * reads, so the time and distance rules are tested without waiting. The last test frames two
 * registration messages and reads them back from a TimedFrameSender in priority order.
 */
package geolocation.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.frame.StatusFrameEncoder;
import app.messaging.TimedFrameSender;
import messaging.TransmitMessage;
import org.junit.Test;
import request.SendRequest;
import status.InscriptionState;
import status.SaveMode;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A position, as GeolocReporter.buildParams gives it, goes through DataGenerator and the status
 * frame encoder the way GeolocReporter.sendData and the Athena send manager chain them.
 */
public class GeolocRecordTest {

    /**
     * Fake time in milliseconds; the tests move it forward by adding to it.
     */
    private long now = 1_000_000L;
    private final DataGenerator generator = new DataGenerator(12);
    private final StatusFrameEncoder encoder = new StatusFrameEncoder(10);

    {
        // The instance initializer runs after the field initializers, so generator exists; the
        // lambda reads now on every call, so later changes take effect.
        generator.clock = () -> now;
    }

    private static Map<String, Object> fix(double lat, int sens) {
        Map<String, Object> p = new HashMap<>();
        p.put("GPS_PARAM_GPS_OK", true);
        // The timestamp is real time, not the fake clock.
        p.put("GPS_PARAM_HORODATE", new Date());
        p.put("GPS_PARAM_LATITUDE", lat);
        p.put("GPS_PARAM_LONGITUDE", 5.0);
        p.put("GPS_PARAM_HDOP", 3);
        p.put("GPS_PARAM_SPEED", 90.0);
        p.put("GPS_PARAM_CAP", 120);
        p.put("GEOLOC_PARAM_CONVERSION_OK", true);
        p.put("GEOLOC_PARAM_ROUTE", 7);
        p.put("GEOLOC_PARAM_PK_KM", 12);
        p.put("GEOLOC_PARAM_PK_M", 345);
        p.put("GEOLOC_PARAM_SENS", sens);
        p.put("GEOLOC_PARAM_ECART", 0);
        p.put("GEOLOC_PARAM_DISTANCE", 0);
        p.put("RADIO_PARAM_CHAMP", -80.0);
        p.put("TERMINAL_PARAM_IDENTIFIANT", "1234");
        return p;
    }

    /** The send map GeolocReporter.sendData builds from one request, encoded. */
    private char[] encode(SendRequest rq) {
        // The copy keeps the request's geoloc map as it was; putAll runs last, so request params
        // overwrite any key they share with the entries above.
        Map<String, Object> params = new HashMap<>(rq.getGeoloc());
        params.put("DF_PARAM_TYPE_ENVOI", rq.getSendType());
        params.put("DF_PARAM_TYPE_DATA", rq.getParams().get("ACC_PARAM_TYPE_DATA"));
        params.putAll(rq.getParams());
        return encoder.encode(params);
    }

    @Test
    public void eventCodeGivesDeferredEventFrame() {
        Map<String, Object> p = fix(45.5, 1);
        p.put("PARAM_CODE_EVENEMENT", 1229);
        p.put("AC_PARAM_FORCE_SECURED", true);

        // "1234" is the terminal identifier, the same value the fixes carry.
        List<SendRequest> requests = generator.generate(p, "1234");

        assertEquals(1, requests.size());
        assertEquals(SaveMode.DIFFERE, requests.get(0).getSendType());
        assertEquals(InscriptionState.COMPLETE, requests.get(0).getParams().get("ACC_PARAM_TYPE_DATA"));
        char[] frame = encode(requests.get(0));
        assertEquals(20, frame.length);
        assertEquals('P', frame[0]);
        // route 7, PK 12+345 in 20 m steps (617), direction 1
        assertEquals(7, frame[8]);
        // Two chars read as one big-endian 16-bit value; 12 km 345 m is 12345 m, and 12345 / 20 =
        // 617.25, kept as 617.
        assertEquals(617, frame[9] * 256 + frame[10]);
        assertEquals(64, frame[11]);
        // event code 1229 then the first sequence number
        assertEquals(1229, frame[17] * 256 + frame[18]);
        assertEquals(0, frame[19]);
    }

    @Test
    public void realTimeRecordsFollowTimeAndDistance() {
        List<SendRequest> first = generator.generate(fix(45.5, 1), "1234");
        assertEquals(1, first.size());
        assertEquals(SaveMode.TEMPS_REEL, first.get(0).getSendType());
        char[] frame = encode(first.get(0));
        assertEquals(27, frame.length);
        // readInt takes a short array, so the frame is converted first; the value at index 23 is
        // the terminal id.
        assertEquals(1234, StatusFrameEncoder.readInt(toShorts(frame), 23));

        // 30 s and about 500 m later: under a minute it takes 1000 m
        now += 30_000;
        // 0.0045 degrees of latitude at about 111 km per degree is about 500 m, still under 1000
        // m, so nothing is generated.
        assertTrue(generator.generate(fix(45.5045, 1), "1234").isEmpty());
        // 2 min after the record and about 150 m further: 100 m is enough
        now += 90_000;
        // Now 120 s after the record, at 0.00135 degrees, about 150 m, from the recorded position,
        // which is more than 100 m.
        assertEquals(SaveMode.TEMPS_REEL, generator.generate(fix(45.50135, 1), "1234").get(0).getSendType());
    }

    @Test
    public void directionThreeAddsPerimeterThenRelativeFrames() {
        List<SendRequest> first = generator.generate(fix(45.5, 3), "1234");
        // Direction 3 adds a second request, whose frame starts with 'A'.
        assertEquals(2, first.size());
        assertEquals('A', encode(first.get(1))[0]);

        now += 30_000;
        // 30 s later and 0.0005 degrees, about 55 m, further on, the position gives one relative
        // request.
        List<SendRequest> next = generator.generate(fix(45.5005, 3), "1234");
        assertEquals(1, next.size());
        assertEquals(InscriptionState.RELATIF, next.get(0).getParams().get("ACC_PARAM_TYPE_DATA"));
        char[] frame = encode(next.get(0));
        // Compared as strings so that a failure shows the letter.
        assertEquals("B", "" + frame[0]);
        assertEquals(30, frame[1]);
        assertEquals(15, frame[2]);
    }

    /** The registration send.AthenaSendManager.sendRegistration builds, framed by the queue. */
    @Test
    public void registrationFramesYAndZ() {
        Map<String, Object> map = new HashMap<>();
        map.put("DF_PARAM_TYPE_ENVOI", SaveMode.DIFFERE);
        map.put("DF_PARAM_TYPE_DATA", InscriptionState.INSCRIPTION_TETRA_ATHENA_Y);
        map.put("TERMINAL_PARAM_IDENTIFIANT", "1234");
        map.put("INSCRIPTION_PARAM_NOM_VEHICULE", "FOURGON 12");
        map.put("INSCRIPTION_PARAM_NOM_LOGICIEL", "Wayking_V1.7.5.0");
        map.put("INSCRIPTION_PARAM_NOM_TABLE_PK", "PR2022");
        map.put("INSCRIPTION_PARAM_NOM_TABLE_AUTOROUTE", "AUTO2022");
        map.put("INSCRIPTION_PARAM_NUM_SERIE", (short) 0);
        map.put("PM_PARAM_DATA", encoder.encode(map));
        // The second argument is the priority: 15 for Y, 14 for Z; nextMessage(2) below reads from
        // the same 2 both messages were given.
        TransmitMessage y = new TransmitMessage(map, 15, new int[]{2});
        map.put("DF_PARAM_TYPE_DATA", InscriptionState.INSCRIPTION_TETRA_ATHENA_Z);
        map.put("PM_PARAM_DATA", encoder.encode(map));
        TransmitMessage z = new TransmitMessage(map, 14, new int[]{2});

        TimedFrameSender queue = new TimedFrameSender();
        queue.add(y);
        queue.add(z);
        // Popped highest priority first, so Y comes out before Z even though both were added in
        // that order anyway.
        char[] first = (char[]) queue.nextMessage(2).getParams().get("PM_PARAM_DATA");
        char[] second = (char[]) queue.nextMessage(2).getParams().get("PM_PARAM_DATA");
        // Y goes first (priority 15) with the secured flag 0, Z with 1; then length and date
        assertEquals(0, first[0]);
        // The length field holds the frame length minus one.
        assertEquals(first.length - 1, first[1]);
        assertEquals(1, second[0]);
        // time, 4, terminal id, then the vehicle name padded to 20
        assertEquals(4, first[6]);
        assertEquals(1234, StatusFrameEncoder.readInt(toShorts(first), 7));
        assertEquals(20, first[11]);
        // "FOURGON 12" is 10 chars, padded with 10 spaces to 20.
        assertEquals("FOURGON 12          ", new String(first, 12, 20));
        assertEquals(4, second[6]);
        assertEquals(1234, StatusFrameEncoder.readInt(toShorts(second), 7));
    }

    private static short[] toShorts(char[] chars) {
        // Each char is cast to short, so a char above 32767 would become negative.
        short[] s = new short[chars.length];
        for (int i = 0; i < chars.length; i++) {
            s[i] = (short) chars[i];
        }
        return s;
    }
}
