/*
 * Turns each position entry, a map of GPS and geolocation values, into zero or more SendRequest
 * records marked real-time (TEMPS_REEL) or deferred (DIFFERE). generate is the entry point. It
 * fetches the two-element history for the key, index 0 for real-time records and index 1 for
 * deferred ones, and picks a branch by which values are present and valid. Real-time output is
 * gated by checkTimeAndDistance through shouldEmitByDistance or shouldEmit, and deferred output by
 * fillDelayed. recordState updates the matching history after each record. All elapsed times come
 * from the replaceable clock.
 */
package geolocation.algo;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.text.CommonUtils;
import request.SendRequest;
import status.InscriptionState;
import status.SaveMode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataGenerator {

    /**
     * All elapsed-time checks read clock.now(), so a subclass can replace the protected clock
     * field.
     */
    protected interface TimeSource {
        long now();
    }

    private final int zeroConst = 0;
    private final int oneConst = 1;
    /**
     * Per key, element 0 tracks the last real-time record and element 1 the last deferred record.
     * Entries are created on first use and nothing here removes them.
     */
    private final Map<String, PositionState[]> historyByKey = new HashMap<>();
    protected TimeSource clock = new TimeSource() {
        @Override
        public long now() {
            return System.currentTimeMillis();
        }
    };
    /**
     * Past this age since the last real-time record, a new one is emitted whatever the distance.
     */
    private final int maxAgeMs = 360000; //6 minutes in ms
    /**
     * Below this age the range in metres applies; from this age up to maxAgeMs, speedLimit is the
     * distance threshold instead.
     */
    private final int fastWindowMs = 60000; //1 minute in ms
    private final int sampleLimit = 30;
    private final int defaultRangeM = 1000;
    /**
     * Compared with a distance in metres, not a speed.
     */
    private final int speedLimit = 100;
    /**
     * Movement in metres needed for a relative deferred record, unless minDelayMs has passed.
     */
    private final int minDistance = 40;
    private final int minDelayMs = 240000; //4 minutes in ms
    private final int logId;
    /**
     * Relative records allowed in one series before fillDelayed closes it and the next call opens
     * a new perimeter.
     */
    private int maxSamples = 22;

    public DataGenerator(int logId) {
        this.logId = logId;
    }

    /**
     * Format de la table créée en utilisant le GPS.
     *
     * @param request  La requête à enregistrer.
     * @param state    L'état précédent du mobile.
     * @param lat      La latitude du mobile.
     * @param lon      La longitude du mobile.
     * @param speedKmh La vitesse du mobile.
     * @param heading  La direction du mobile.
     * @param route    L'itinéraire du mobile.
     * @return La dernière table est-elle valide pour créer une table différée.
     */
    private boolean fillDelayed(SendRequest request, PositionState state, double lat, double lon, double speedKmh, int heading, int route) {
        // The open series continues only when heading and route match the last deferred record and
        // the series is not closed. Otherwise a DEBUT_PERIMETRE record starts a new series.
        if (state.lastSens == heading && state.lastRoute == route && !state.emitted) {
            double dist = CommonUtils.distanceMeters(lat, lon, state.lastLat, state.lastLon);
            int timeDiffMs = (int) (clock.now() - state.lastTimeMs);
            // A negative gap means the clock went back since the last deferred record. Nothing is
            // produced and the state is left as it was.
            if (timeDiffMs < 0) {
                GlobalLogger.logWithCode(LogListener.LogLevel.warn, "AlgoKalypso -> calcul non coherent. deltaTemps_ms=" + timeDiffMs, logId);
                return false;
            }
            // With the defaults, 50 m in 10 s or 5 m after 4 minutes yields a RELATIF record,
            // while 20 m after 1 minute yields nothing.
            if (dist >= minDistance || timeDiffMs >= minDelayMs) {
                request.setSendType(SaveMode.DIFFERE);
                request.putParam("ACC_PARAM_TYPE_DATA", InscriptionState.RELATIF);
                // Seconds are rounded, so 125400 ms gives 125. The latitude and longitude deltas
                // are taken from the last deferred position.
                long timeDiffSecs = Math.round((double) timeDiffMs / 1000);
                request.putParam("ACC_PARAM_DELTA_TEMPS", (int) timeDiffSecs);
                request.putParam("ACC_PARAM_DELTA_LAT", lat - state.lastLat);
                request.putParam("ACC_PARAM_DELTA_LONG", lon - state.lastLon);
                state.sampleCount++;
                // With maxSamples 22, the 22nd relative record closes the series, so the next call
                // writes a new perimeter start.
                if (state.sampleCount >= maxSamples) {
                    state.emitted = true;
                }
                return true;
            }
            return false;
        }
        request.setSendType(SaveMode.DIFFERE);
        request.putParam("ACC_PARAM_TYPE_DATA", InscriptionState.DEBUT_PERIMETRE);
        // A new series starts closed only when maxSamples is 0.
        state.emitted = maxSamples == 0;
        state.sampleCount = 0;
        return true;
    }

    private boolean shouldEmitByDistance(PositionState state, double lat, double lon, double speedKmh, int heading, int rangeM) {
        double delta = CommonUtils.distanceMeters(lat, lon, state.lastLat, state.lastLon);
        return shouldEmit(state, delta, speedKmh, heading, rangeM);
    }

    private boolean shouldEmitDefault(PositionState state, double delta, double speedKmh, int heading) {
        return checkTimeAndDistance(state, delta, speedKmh, heading, defaultRangeM);
    }

    private boolean shouldEmit(PositionState state, double delta, double speedKmh, int heading, int rangeM) {
        // -1 means no configured distance, which selects defaultRangeM, 1000 m.
        if (rangeM == -1) {
            return shouldEmitDefault(state, delta, speedKmh, heading);
        }
        else {
            return checkTimeAndDistance(state, delta, speedKmh, heading, rangeM);
        }
    }

    private boolean checkTimeAndDistance(PositionState state, double delta, double speedKmh, int heading, int rangeM) {
        // A state that never emitted (lastTimeMs 0) always emits. Otherwise, with rangeM 1000: 500
        // m after 30 s gives false, 150 m after 90 s gives true, and 0 m after 7 minutes gives
        // true.
        if (state.lastTimeMs != 0) {
            int timeDiffMs = (int) (clock.now() - state.lastTimeMs);
            return timeDiffMs >= maxAgeMs ||
                    ((timeDiffMs < fastWindowMs) ? delta >= (double) rangeM : delta >= (double) speedLimit);
        }
        return true;
    }

    private PositionState[] stateFor(String route) {
        PositionState[] state;
        // Creates a fresh pair on first use of a key, so the key's first real-time check always
        // passes.
        if (!historyByKey.containsKey(route)) {
            state = new PositionState[]{new PositionState(), new PositionState()};
            historyByKey.put(route, state);
        }
        else {
            state = historyByKey.get(route);
        }
        return state;
    }

    private void recordState(PositionState state, double lat, double lon, int heading, int routeId, boolean hasGps) {
        // Stamps only time, position, heading, route and the GPS flag; emitted, sampleCount and
        // distanceAcc are left to the callers.
        state.lastTimeMs = clock.now();
        state.lastLat = lat;
        state.lastLon = lon;
        state.lastSens = heading;
        state.lastRoute = routeId;
        state.hasGps = hasGps;
    }

    public List<SendRequest> generate(Map<String, Object> entry, String key) {

        // Returns a new list on each call, empty when nothing is due, and updates the key's
        // history as records are produced.
        PositionState[] state = stateFor(key);
        List<SendRequest> results = new LinkedList<>();

        // If any of these seven values is missing, the history is not touched and only a forced
        // entry yields a PARTIEL deferred record.
        if (!entry.containsKey("GPS_PARAM_LATITUDE") || !entry.containsKey("GPS_PARAM_LONGITUDE") || !entry.containsKey("GPS_PARAM_SPEED") || !entry.containsKey("GEOLOC_PARAM_SENS") || !entry.containsKey("GEOLOC_PARAM_ROUTE") ||
                !entry.containsKey("GPS_PARAM_GPS_OK") || !entry.containsKey("GEOLOC_PARAM_CONVERSION_OK")) {
            if ((entry.containsKey("AC_PARAM_FORCE_SECURED")) &&
                    ((Boolean) entry.get("AC_PARAM_FORCE_SECURED"))) {
                // Each request is built from its own copy of the entry.
                SendRequest response = new SendRequest(new HashMap<>(entry));
                response.setSendType(SaveMode.DIFFERE);
                response.putParam("ACC_PARAM_TYPE_DATA", InscriptionState.PARTIEL);
                results.add(response);
                GlobalLogger.logWithCode(LogListener.LogLevel.debug, "AlgoKalypso -> Generation d'une donnee temps differee forcee incomplete " + response, logId);
            }
            return results;
        }

        // Branch for a valid GPS fix with a valid conversion.
        if (((Boolean) entry.get("GPS_PARAM_GPS_OK")) &&
                ((Boolean) entry.get("GEOLOC_PARAM_CONVERSION_OK"))) {
            double lat = (Double) entry.get("GPS_PARAM_LATITUDE");
            double lon = (Double) entry.get("GPS_PARAM_LONGITUDE");
            double speedKmh = (Double) entry.get("GPS_PARAM_SPEED");
            int heading = (Integer) entry.get("GEOLOC_PARAM_SENS");
            int route = (Integer) entry.get("GEOLOC_PARAM_ROUTE");


            if (!entry.containsKey("AC_PARAM_FORCE_SECURED") || !((Boolean) entry.get("AC_PARAM_FORCE_SECURED"))) {

                SendRequest rt = new SendRequest(new HashMap<>(entry));

                // Falls back to -1, the default range, when no generation distance is given.
                int distanceForGeneration = entry.containsKey("ALGO_CREATION_DISTANCE_GENERATION") ? (int) entry.get("ALGO_CREATION_DISTANCE_GENERATION") : -1;

                // Envoi d'un enregistrement du parcours en temps réèl
                if (shouldEmitByDistance(state[0], lat, lon, speedKmh, heading, distanceForGeneration)) {
                    rt.setSendType(SaveMode.TEMPS_REEL);

                    recordState(state[0], lat, lon, heading, route, true);

                    results.add(rt);
                    GlobalLogger.logWithCode(LogListener.LogLevel.debug, "AlgoKalypso -> Generation d'une donnee temps reelle " + rt, logId);
                    // Closing the deferred series here makes the deferred step, in this call or a
                    // later one, open a new perimeter instead of adding a relative record.
                    state[1].emitted = true;
                }

                // Enregistrements temps différé lorsque le sens actuel ou précédent vaut 3 ou 4
                if (heading == 3 || heading == 4 || state[1].lastSens == 3 || state[1].lastSens == 4) {
                    SendRequest st = new SendRequest(new HashMap<>(entry));
                    if (fillDelayed(st, state[1], lat, lon, speedKmh, heading, route)) {
                        recordState(state[1], lat, lon, heading, route, true);
                        results.add(st);
                        GlobalLogger.logWithCode(LogListener.LogLevel.debug, "AlgoKalypso -> Generation d'une donnee temps differee " + st, logId);
                    }
                }
            }
            else {
                // A forced entry skips real-time output and always yields a COMPLETE deferred
                // record. Closing the series makes the next deferred record a perimeter start.
                SendRequest response = new SendRequest(new HashMap<>(entry));
                response.setSendType(SaveMode.DIFFERE);
                response.putParam("ACC_PARAM_TYPE_DATA", InscriptionState.COMPLETE);
                recordState(state[1], lat, lon, heading, route, true);
                state[1].emitted = true;
                results.add(response);
                GlobalLogger.logWithCode(LogListener.LogLevel.debug, "AlgoKalypso -> Generation d'une donnee temps differee forcee " + response, logId);
            }
        }
        else if (((Boolean) entry.get("GEOLOC_PARAM_CONVERSION_OK")) &&
                entry.containsKey("GEOLOC_PARAM_DISTANCE")) {
            // Without a GPS fix, movement comes from GEOLOC_PARAM_DISTANCE, which is summed until
            // a record is due.
            double lat = (Double) entry.get("GPS_PARAM_LATITUDE");
            double lon = (Double) entry.get("GPS_PARAM_LONGITUDE");
            double speedKmh = (Double) entry.get("GPS_PARAM_SPEED");
            int heading = (Integer) entry.get("GEOLOC_PARAM_SENS");
            int route = (Integer) entry.get("GEOLOC_PARAM_ROUTE");
            int delta = (int) entry.get("GEOLOC_PARAM_DISTANCE");
            int distanceForGeneration = entry.containsKey("ALGO_CREATION_DISTANCE_GENERATION") ? (int) entry.get("ALGO_CREATION_DISTANCE_GENERATION") : -1;

            state[0].distanceAcc += delta;

            // The first entry after a GPS-based real-time record always emits. After that, within
            // the first minute at the 1000 m default, steps of 300 m emit on the fourth entry at
            // 1200 m and the sum resets.
            if (state[0].hasGps || shouldEmit(state[0], state[0].distanceAcc, speedKmh, heading, distanceForGeneration)) {
                SendRequest st = new SendRequest(new HashMap<>(entry));
                st.setSendType(SaveMode.TEMPS_REEL);
                recordState(state[0], lat, lon, heading, route, false);
                state[0].distanceAcc = zeroConst;
                results.add(st);
                GlobalLogger.logWithCode(LogListener.LogLevel.debug, "AlgoKalypso -> Generation d'une donnee temps reelle sans GPS " + st, logId);
            }
        }
        // Entries with neither a valid fix nor a valid conversion with a distance yield an empty
        // list.
        return results;
    }
}
