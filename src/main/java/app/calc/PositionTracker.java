package app.calc;

import android.content.Intent;

import autoroute.PathResult;
import autoroute.RouteConversion;
import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.module.Module;
import app.text.CommonUtils;
import app.tracker.GeolocData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Position module.
 * <p>Receives GPS fixes from {@link GpsManager}, converts them to
 * kilometre-post (PK) positions with the PK table, advances the PK with OBD
 * distances from {@link SpeedCalibrator} while GPS is considered lost, and
 * broadcasts positions via Android intents.</p>
 */
public class PositionTracker extends Module {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    /** Position from a GPS fix. */
    public static int SOURCE_GPS = 0;
    /** Position derived from OBD distances. */
    public static int SOURCE_OBD = 1;
    public static int SOURCE_MANUAL = 2;

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** Latest GPS fix and PK position. */
    private final GpsFix gpsFix;

    /** Delay (ms) after the last good fix before GPS is considered lost again. */
    private final int obdTimeoutMs;
    /** Minimum interval (ms) between position broadcasts. */
    private final int timeout = 900;

    /** PK table service. */
    private GpsTableAccess pkTable = null;

    /** GPS service. */
    private GpsManager gpsProvider = null;

    /** OBD distance service, only set when GPS loss handling is enabled. */
    private SpeedCalibrator distanceMonitor;

    /** Guards the PK state. */
    private final Object lock;

    /** Whether the vehicle drives on the left (true) or right (false). */
    private boolean leftDrive;

    /** When the next position broadcast may be sent. 0 = immediate. */
    private long nextPosition = 0L;

    /** Distance accumulated from OBD while GPS is considered lost. */
    private double lastDistance = 0.0;

    /** PK advanced with the OBD distances. */
    private Integer[] pendingPk;

    /** Last known PK reference. */
    private final Integer[] lastFixPk;

    // Flags

    /** GPS validation state reported by the GPS service. */
    private boolean gpsValid;

    /** Last speed reported with GPS_NEW_SPEED. */
    private int currentSpeed;

    /** Last heading reported with GPS_NEW_SPEED. */
    private int currentHeading;

    /**
     * Time at which GPS is considered lost again if no good fix arrives
     * before it. 0 otherwise.
     */
    private long pendingResetTime = 0L;

    /** Internal reference of the last good fix. */
    private volatile long obdTimeMs = 0L;

    /** Internal reference of the point the OBD PK starts from. */
    private volatile long lastObdTime = 0L;

    private volatile long prTime = 0L;

    private final int gpsPrecisionMax = 65;

    /** Number of good GPS fixes since the last status reset. */
    private int consecutiveFixCount = 0;

    /** True while GPS is considered lost (sent as the GPSNOK status). */
    private boolean gpsOk = true;

    /** Whether GPS-loss simulation mode is active (positions then go to the debug event). */
    private boolean simulateGpsLoss;

    /** Whether GPS loss is handled with OBD distances. */
    private boolean gpsLossEnabled;

    private final int refreshMs = 2000;

    /** Status code derived from the fix's segment; 0 when none. */
    private volatile int pkSegment = 0;

    /** Route index of the active route. */
    private volatile int pkZone = 0;

    /** Whether new GPS fixes should also update the OBD reference fields. */
    private boolean copyFixToLast = true;

    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");

    public PositionTracker() {
        this.lock = new Object();
        GpsFix fix = new GpsFix();
        this.gpsFix = fix;
        // Both arrays always hold two elements, which the OBD and fix code index directly.
        lastFixPk = new Integer[]{0, 0};
        pendingPk = new Integer[]{0, 0};
        // GPS is treated as lost again 2400 ms after the last good fix.
        int oT = 2400;
        this.obdTimeoutMs = oT;
    }

    /**
     * Processes the current GPS fix.
     */
    private void refreshFromFix() {
        processFix();
    }

    // -------------------------------------------------------------------------
    // OBD distance processing
    // -------------------------------------------------------------------------

    /**
     * Applies an OBD distance increment to the PK position and, while GPS is
     * considered lost, stores the result as the current position.
     */
    private void onObdDistance(int od, double ao) {
        boolean sendEvent = false;
        synchronized (lock){

            // Without a segment from a fix (pkSegment 0), OBD distances are ignored and the PK
            // does not move.
            if(pkSegment != 0){
                // Advance the PK by the corrected distance
                this.pendingPk = pkTable.selectValues(pkZone, pkSegment, this.pendingPk, (int) Math.round(ao));

                String pk = AppConfig.formatIntPair(pendingPk);
                notifyEvent("EVT_CA_OBD_PR_OBD", "PARAM_EVT_CA_OBD_PR", pk);

                // gpsOk true means GPS is considered lost. Only then does the OBD PK become the
                // current position.
                if(gpsOk) {
                    lastFixPk[0] = pendingPk[0];
                    lastFixPk[1] = pendingPk[1];

                    this.lastDistance += ao;

                    GlobalLogger.logWithCode(LogLevel.debug, "Pr valide (obd): " + pk + " distance = " + Math.round(lastDistance), logCode);

                    // Look up the coordinates of the PK
                    int[] pkInt = new int[]{lastFixPk[0], lastFixPk[1]};

                    PathResult route = this.pkTable.getRecord(this.pkZone, pkInt);
                    if(route != null) {
                        this.gpsFix.setObdFix(pkInt[0], pkInt[1], (int) Math.round(this.lastDistance),
                                od, route.getLatitude(), route.getLongitude());
                    }else{
                        // Fixed coordinates are stored when the table has no record for the PK.
                        this.gpsFix.setObdFix(pkInt[0], pkInt[1], (int) Math.round(this.lastDistance),
                                od, 40, -6);
                    }
                    sendEvent = true;
                }else{
                    // While GPS is trusted, the distance is reset on every increment, so it counts
                    // from the moment GPS was lost.
                    this.lastDistance = 0;
                }

            }

        }


        // The broadcast runs after the lock is released.
        if(sendEvent)
            notifyPositionIfDue();
    }

    // -------------------------------------------------------------------------
    // GPS validity
    // -------------------------------------------------------------------------

    /**
     * Sets the GPS-lost flag and notifies registered listeners.
     *
     * @param status {@code true} when GPS is considered lost
     */
    private void setGpsStatus(boolean status) {
        // true means lost, and it is sent as the GPSNOK parameter.
        this.gpsOk = status;
        notifyEvent("EVT_GPK_CHANGE_GPS_STATUS", "EVT_GPK_CHANGE_GPS_STATUS_PARAM_GPSNOK", status);
    }

    // -------------------------------------------------------------------------
    // Position broadcast
    // -------------------------------------------------------------------------

    /**
     * Broadcasts a new position if the broadcast interval has elapsed.
     */
    private void notifyPositionIfDue() {
        // The first broadcast goes out at once. After that, at most one is sent per 900 ms, and
        // calls inside the window are dropped, not delayed.
        if (nextPosition == 0 || CommonUtils.isTimeoutElapsed(nextPosition)) {
            nextPosition = CommonUtils.currentTimeMillisPlus(timeout);
            broadcastPosition();
        }
    }

    // -------------------------------------------------------------------------
    // Main fix processing
    // -------------------------------------------------------------------------

    /**
     * Processes the current {@link GpsFix}: counts good fixes, manages the
     * GPS-lost flag, records the fix as OBD reference while GPS is trusted,
     * and broadcasts the new position.
     */
    private void processFix() {
        boolean sendEvent = false;
        synchronized (lock){
            // A bad fix neither counts nor resets the counter. Only onTick resets it, when GPS is
            // declared lost.
            if (this.gpsFix.fixOk) {
                consecutiveFixCount += 1;
                // Clear the GPS-lost flag after more than four good fixes
                if (gpsOk && consecutiveFixCount > 4) setGpsStatus(false);

                // This also runs on the fix that just cleared the lost flag, since setGpsStatus
                // changes gpsOk first.
                if (!this.gpsOk) {
                    // Set the moment to restore the GPS-lost flag
                    pendingResetTime = CommonUtils.currentTimeMillisPlus(obdTimeoutMs);
                    // Record the internal reference of the fix
                    obdTimeMs = this.gpsFix.refInterne;

                    // Update the PK from the fix
                    if(this.gpsFix.fixPresent){
                        pkSegment = AppConfig.mapStatusCode(this.gpsFix.pkSpeed);
                        lastFixPk[0] = this.gpsFix.pkStart;
                        lastFixPk[1] = this.gpsFix.pkEnd;
                        pkZone = this.gpsFix.pkSegmentIndex;
                    }else{
                        // A fix without a PK clears the reference and sets pkSegment to 0. OBD
                        // distances are then ignored until a fix with a PK arrives.
                        lastFixPk[0] = 0;
                        lastFixPk[1] = 0;
                        pkSegment = 0;
                        pkZone = 0;
                    }

                    // Resetting pendingPk makes the next OBD increment start from this fix's PK
                    // rather than from the previous OBD result.
                    if(copyFixToLast){
                        this.lastObdTime = obdTimeMs;  // Set the time of the reference point
                        // Set the PKs of the reference point.
                        pendingPk[0] = lastFixPk[0];
                        pendingPk[1] = lastFixPk[1];
                    }

                    sendEvent = true;
                }

            }
        }

        if (sendEvent) {
            // Notify the position has changed
            notifyPositionIfDue();
        }
    }

    /**
     * Emits GPK_NEW_POSITION and broadcasts the geolocation intent.
     */
    private void broadcastPosition() {

        notifyEvent("GPK_NEW_POSITION");

        // Broadcast GeolocData to the APKS notification system
        GeolocData data = getGeolocation();
        // The intent is skipped when no snapshot is available, but the notification above is still
        // emitted.
        if(data != null){
            Intent intent = new Intent("fr.evvolia.king.APKS_ACTION");
            intent.putExtra("data_geoloc", data);
            context.sendBroadcast(intent);
        }
    }

    // -------------------------------------------------------------------------
    // GPS callbacks
    // -------------------------------------------------------------------------

    /**
     * Called when the GPS hardware delivers a new position fix (event
     * {@code GPS_NEW_POSITION}).
     *
     * @param v parameter map containing GPS data
     */
    private void onGpsPosition(Map<String, Object> v) {
        // Update raw fix data
        gpsFix.loadFromMap(v);

        // Determine the current speed
        int iTemp = v.containsKey("GPS_PARAM_SPEED")
                ? (int) Math.round((Double) v.get("GPS_PARAM_SPEED"))
                : currentSpeed;
        // Determine the current heading
        int cap   = v.containsKey("GPS_PARAM_CAP")
                ? CommonUtils.parseIntOrDefault((String) v.get("GPS_PARAM_CAP"), currentHeading)
                : currentHeading;

        // Must run before findPoint, which reads sampleSpeed and sampleCap.
        gpsFix.setSample(iTemp, cap);

        // Find the matching PK from the table
        RouteConversion route = pkTable.findPoint(gpsFix.latitude, gpsFix.longitude, gpsFix.sampleSpeed, gpsFix.sampleCap, leftDrive);

        gpsFix.setFromConversion(route);

        // With GPS-loss handling disabled, fixes skip the good-fix counting and are broadcast
        // directly, subject to the 900 ms limit.
        if (gpsLossEnabled) refreshFromFix();
        else              notifyPositionIfDue();
    }

    /**
     * Debug variant of {@link #onGpsPosition(Map)}: converts the fix into a
     * separate {@link GpsFix} and publishes it as a debug event, used while
     * GPS-loss simulation is active.
     *
     * @param v parameter map containing GPS data
     */
    private void onGpsDebugPosition(Map<String, Object> v) {
        // Local GpsFix — does not affect the main fix state
        GpsFix fix = new GpsFix();
        // This fix never gets cache durations, so its validity times equal the load time. It is
        // only snapshotted once.
        fix.loadFromMap(v);

        // Current speed
        int iTemp = v.containsKey("GPS_PARAM_SPEED")
                ? (int) Math.round((Double) v.get("GPS_PARAM_SPEED"))
                : currentSpeed;
        // Current heading
        int cap   = v.containsKey("GPS_PARAM_CAP")
                ? CommonUtils.parseIntOrDefault((String) v.get("GPS_PARAM_CAP"), currentHeading)
                : currentHeading;

        fix.sampleSpeed = iTemp;
        fix.sampleCap   = cap;

        // Find the matching PK from the table
        RouteConversion route = pkTable.findPoint(fix.latitude, fix.longitude, fix.sampleSpeed, fix.sampleCap, leftDrive);
        fix.setFromConversion(route);

        // Publish the position snapshot
        notifyEvent("EVT_GPK_PR_GPS_DEBUG", "EVT_GPK_PR_GPS_DEBUG_PARAM_GEOLOC", fix.toPosition());
    }

    // -------------------------------------------------------------------------
    // Public accessors
    // -------------------------------------------------------------------------

    public GeolocData getGeolocation() {
        return gpsFix != null ? gpsFix.toPosition() : null;
    }

    public boolean isGpsLossSimulated() {
        return this.simulateGpsLoss;
    }

    /**
     * Returns the PK values for the given record index from the PK table.
     *
     * @param recordIndex index into the PK table
     */
    public Integer[] getPkForIndex(int recordIndex) {
        return pkTable.getLevels(recordIndex);
    }

    // -------------------------------------------------------------------------
    // Abstract implementations
    // -------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // An expiry broadcasts directly, bypassing the 900 ms limit and leaving nextPosition
        // unchanged.
        if(gpsFix.expireStale()) broadcastPosition();


        // No good fix within the delay: GPS is considered lost again
        long resetTime = pendingResetTime;
        if(resetTime > 0 && CommonUtils.isTimeoutElapsed(resetTime)){
            pendingResetTime = 0;
            setGpsStatus(true);
            // After this, five new good fixes are needed before the lost flag clears.
            consecutiveFixCount = 0;
        }
    }

    @Override
    protected void onCommand(Command parameters) {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected boolean onStart() {
        // A 50 ms tick checks the 2400 ms loss deadline and cache expiry to within about 50 ms.
        setPeriod(50);

        // Load configuration
        leftDrive = ConfigStore.getStoredBoolean("left_drive", false);
        // Both validity durations default to 6000 ms. They are set before the GPS listener is
        // registered, so the first fix already uses them.
        int validity = ConfigStore.getStoredInt("GPS_TEMPO_VALIDITE_GPS_MS", 6000);
        this.gpsFix.setCacheDurations(validity, ConfigStore.getStoredInt("GPS_TEMPO_VALIDITE_POSITION_MS", 6000));
        // Must be fetched before the GPS listener is registered, because position handling uses
        // pkTable.
        this.pkTable = (GpsTableAccess)getModule("gestiontablepk");

        // Initiate GPS module
        this.gpsProvider = (GpsManager)getModule("gestiongps");
        this.gpsProvider.addListener(this);
        this.gpsProvider.registerClient(this);

        // Load loss-of-signal mode if configured
        String perteGpsStr = ConfigStore.getStoredString("gestion_perte_gps", "");
        // Only "oui", in any case, enables OBD handling. The empty default disables it.
        gpsLossEnabled = perteGpsStr.equalsIgnoreCase("oui");

        // And if so, initiate the OBD module
        if(this.gpsLossEnabled){
            this.distanceMonitor = (SpeedCalibrator)getModule("gestiondistance");
            this.distanceMonitor.addListener(this);
        }

        return true;
    }

    @Override
    public void onEvent(Object sender, String event, Map<String, Object> params) {

        // The sender selects the handler: the GPS service, the distance service, or anything else,
        // which is treated as an action event.
        if(sender == gpsProvider){

            if (event.equals("CALCUL_INIT")) {
                this.gpsValid = gpsProvider.isGpsFixed();

            } else if ("GPS_NEW_POSITION".equalsIgnoreCase(event)) {
                // A new position has been received
                if(!this.simulateGpsLoss && gpsValid)
                    // Normal operation: process the GPS position against the PK table
                    onGpsPosition(params);
                else if(this.simulateGpsLoss)
                    // Test mode: publish a separate position as a debug event
                    onGpsDebugPosition(params);

            } else if ("GPS_NEW_SPEED".equalsIgnoreCase(event)) {
                // A new speed and heading have been received
                currentSpeed = (int)Math.round((double) params.get("GPS_PARAM_SPEED"));
                // The heading is parsed as a double and rounded, so "181.6" gives 182. An
                // unparsable value keeps the previous heading.
                currentHeading = (int)(double)Math.round(CommonUtils.parseDoubleOrDefault((String) params.get("GPS_PARAM_CAP"), currentHeading));

            } else if ("EVT_GPS_VALIDATION_CHANGE".equalsIgnoreCase(event)) {
                // GPS module has changed validation state
                gpsValid = (boolean) params.get("GPS_VALIDATED");
                // Invalidation clears the reference and sets pkSegment to 0, which stops OBD
                // advancing. pendingPk keeps its value.
                if(!gpsValid){
                    // Reset the PK reference
                    lastFixPk[0] = 0 ;
                    lastFixPk[1] = 0 ;

                    pkSegment = 0;
                    pkZone = 0;
                }
            }
        }else if(sender == this.distanceMonitor){

            if("EVT_GD_OBD_COEF_CALIBRATION".equals(event)){
                // Forward coefficient calibration events
                notifyEvent(event, params);
            }else if("EVT_GD_OBD_DISTANCE".equals(event)){

                // The distance monitor has computed a new distance
                double distanceOdb = (double) params.get("PARAM_EVT_GD_DISTANCE_OBD");
                double distanceCorrigee = (double)params.get("PARAM_EVT_GD_DISTANCE_CORRIGE");

                int vitesseOdb = (int)params.get("PARAM_EVT_GD_VITESSE_OBD");
                int vitesseCorrigee = (int)params.get("PARAM_EVT_GD_VITESSE_CORRIGE");

                // Only the corrected speed and distance drive the PK.
                onObdDistance(vitesseCorrigee, distanceCorrigee);
            }else if(event.equals("OBD_CONNEXON_LOST_SATE") || event.equals("OBD_DIALOGUE_CONNEXION_STATE_CHANGE")){
                // Forward OBD connection events
                notifyEvent(event, params);
            }

        }else{

            if("EVT_ACT_PK_SIMUL_PERTE_GPS".equals(event)){
                // A missing value fails on unboxing.
                this.simulateGpsLoss = (Boolean)params.get("PARAM_EVT_ACT_PK_ACTIVE_VALUE");
            }else if("EVT_ACT_PK_REINIT_COEFF_CORRECTION".equals(event)){
                if(this.distanceMonitor != null) this.distanceMonitor.resetCalibration();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Public utility methods
    // -------------------------------------------------------------------------

    /**
     * Advances the given PK by a distance using the PK table.
     *
     * @param zone     route index
     * @param segment  segment status code
     * @param inPk     PK to advance
     * @param distance distance to add
     * @return the resulting PK values
     */
    public Integer[] computePk(int zone, int segment, Integer[] inPk, int distance) {
        return pkTable.selectValues(zone, segment, inPk, distance);
    }

    // -------------------------------------------------------------------------
    // Inner class: GpsFix
    // -------------------------------------------------------------------------

    /**
     * Thread-safe snapshot of the most recent GPS fix and its PK position.
     */
    private class GpsFix {

        /**
         * Separate from the tracker's lock. The fix fields are written under this one.
         */
        private final Object lock = new Object();

        // --- Fix validity timestamps ----------------------------------------

        /** How long (ms) a GPS fix remains valid. Set via {@link #setCacheDurations}. */
        private int cacheDuration;

        /** How long (ms) a PK position remains valid. */
        private int obdCacheDuration;

        /** Expiry time of the GPS fix; 0 when none. */
        private long fixTimeMs = 0;

        /** Expiry time of the PK position; 0 when none. */
        private long obdTimeMs = 0;

        // --- Raw GPS data ----------------------------------------------------

        /** Whether the most recent GPS reading is valid. */
        private boolean fixOk;
        private double latitude;
        private double longitude;
        private double altitudeM;
        /** Time of the GPS reading (GMT). */
        private Date horodate;
        /** Internal reference of the fix. */
        private long refInterne;
        private int satelliteCount;
        private int hdop;
        /** Value from the PK table for the coordinates when the conversion failed. */
        private int fallbackIndex;

        /** Whether the tables were loading at the last conversion. */
        private boolean tablesLoading;

        /** Distance stored with an OBD position. */
        private int distanceThreshold;

        // --- Status flags ----------------------------

        /** Data source: {@link PositionTracker#SOURCE_GPS} or {@link PositionTracker#SOURCE_OBD}; -1 until set. */
        private int sourceType = -1;

        // --- Road topology reference ------------------------------------------
        private boolean fixPresent;
        private String roadName = "";
        private String pkLabel;
        private int sourceFlag = 0;
        private int pkSegmentIndex;
        private int pkOffset;
        private int pkStart;
        private int pkEnd;
        private int pkIndex;
        private double speedFactor;
        private int pkAngle;
        private int pkDistance;
        private int pkSpeed;
        private int heading;
        private int accuracy;
        private int altitudeValid;

        // --- Sample -------------------------------------------
        /** Speed of the current sample. */
        private int sampleSpeed;

        /** Heading of the current sample. */
        private int sampleCap;


        /**
         * Re-checks cache validity and invalidates data that has expired.
         *
         * @return true if the fix or the PK position expired
         */
        private boolean expireStale() {
            synchronized (lock){
                boolean stale = false;
                // Zero means no expiry is pending, so each expiry is reported only once. For
                // example, a fix loaded at t with 6000 ms validity is reported stale on the first
                // tick after t+6000.
                if(fixTimeMs > 0 && CommonUtils.isTimeoutElapsed(this.fixTimeMs)){
                    fixOk = false;
                    fixTimeMs = 0;
                    stale = true;
                }
                if(obdTimeMs > 0 && CommonUtils.isTimeoutElapsed(this.obdTimeMs)){
                    fixPresent = false;
                    obdTimeMs = 0;
                    stale = true;
                }
                return stale;
            }
        }

        /**
         * Snapshots the current state into a {@link GeolocData}
         * suitable for inclusion in the position broadcast.
         *
         * @return new {@link GeolocData} instance; never null
         */
        private GeolocData toPosition() {
            GeolocData gd = new GeolocData();
            synchronized (lock){
                // Without a valid fix, only the time is reported.
                if (fixOk){
                    gd.setFix(horodate, latitude, longitude, altitudeM, satelliteCount, hdop, refInterne);
                }else{
                    gd.setNoFix(horodate);
                }

                // Without a GPS fix, the speed slot carries sourceFlag, which setObdFix fills with
                // the OBD speed.
                if(fixOk) gd.setSpeedHeading(sampleSpeed, sampleCap);
                else gd.setSpeedHeading(sourceFlag, sampleCap);

                if (fixPresent){
                    gd.setPositionData(pkLabel, pkSegmentIndex, pkOffset, pkStart, pkEnd, pkIndex, speedFactor, pkAngle, pkDistance, pkSpeed, roadName,
                            heading, fallbackIndex, sourceType, accuracy);
                    gd.setQuality(distanceThreshold);

                    // OBD positions carry the coordinates looked up for the PK, so they are sent
                    // even without a fix.
                    if(!fixOk) gd.setPosition(latitude, longitude);
                }else{
                    // fallbackIndex and tablesLoading come from the last failed conversion.
                    gd.reset(fallbackIndex, tablesLoading);
                }

            }
            return gd;
        }

        /**
         * Sets the validity durations for GPS fixes and PK positions.
         *
         * @param gps GPS fix validity (ms)
         * @param obd PK position validity (ms)
         */
        public void setCacheDurations(int gps, int obd){
            // Not locked. It is called from onStart before any fix is loaded.
            this.cacheDuration = gps;
            this.obdCacheDuration = obd;
        }

        /**
         * Updates the sample speed and heading.
         */
        public void setSample(int speed, int heading){
            synchronized (lock) {
                sampleSpeed = speed;
                sampleCap = heading;
            }
        }

        /**
         * Stores an OBD-derived PK position with its distance, speed and coordinates.
         *
         * @param roadId    first PK value
         * @param position  second PK value
         * @param distance  accumulated OBD distance
         * @param heading   OBD speed
         * @param lat       latitude of the PK
         * @param lon       longitude of the PK
         */
        private void setObdFix(int roadId, int position, int distance, int heading,
                               double lat, double lon){
            synchronized (lock){
                // Setting fixTimeMs to 0 stops expireStale from flagging the cleared fix again.
                // The PK position stays valid for obdCacheDuration.
                fixOk = false;
                fixTimeMs = 0;
                obdTimeMs = CommonUtils.currentTimeMillisPlus(obdCacheDuration);
                sourceType = SOURCE_OBD;
                fixPresent = true;
                pkStart = roadId;
                pkEnd = position;
                // Uses the segment index left by the last GPS conversion.
                pkIndex = pkTable.indexOfPair(pkSegmentIndex, roadId);
                distanceThreshold = distance;
                sourceFlag = heading;
                latitude = lat;
                longitude = lon;
                horodate = CommonUtils.toUtcDate(new Date());
            }
        }

        /**
         * Updates the fix from a fresh GPS conversion result.
         *
         * @param route result of {@link GpsTableAccess#findPoint}
         */
        private void setFromConversion(RouteConversion route) {
            synchronized (lock){

                // Every conversion restarts PK validity, even a failed one.
                obdTimeMs = CommonUtils.currentTimeMillisPlus(obdCacheDuration);
                sourceType = SOURCE_GPS;

                // A positive code with a failed status keeps the PK fields from an earlier
                // conversion.
                fixPresent = route != null && route.getCode() > 0;

                if(route != null && route.getStatus() == RouteConversion.ConversionState.CONVERSION_OK){
                    pkLabel = route.getName();
                    pkSegmentIndex = route.getCode();
                    pkOffset = route.getSens();
                    int[] pkValue = route.getPk();
                    pkStart = pkValue[0];
                    pkEnd = pkValue[1];
                    pkIndex = route.getThresholdX();
                    speedFactor = route.getEc();
                    pkAngle = route.getChaussee();
                    pkDistance = route.getVoie();
                    pkSpeed = route.getSegment();
                    roadName = route.getLabel();
                    heading = route.getCalcSens();
                    this.accuracy = route.getCapVector();
                    this.altitudeValid = route.getRouteIndex();
                    tablesLoading = route.isLoading();
                }else{
                    fallbackIndex = pkTable.countBetween(latitude, longitude);
                    tablesLoading = route != null && (route.getStatus() == RouteConversion.ConversionState.CONVERSION_NOK_LOADING
                    || route.isLoading());
                }

            }
        }

        /**
         * Populates the fix from a raw GPS parameter map (event payload).
         *
         * @param params GPS parameter map delivered by the GPS module
         */
        private void loadFromMap(Map<String, Object> params){
            synchronized (lock){
                fixTimeMs = CommonUtils.currentTimeMillisPlus(cacheDuration);

                // The required keys are unboxed directly, so a missing OK flag, latitude,
                // longitude or internal reference fails here.
                fixOk = (Boolean)params.get("GPS_PARAM_GPS_OK");
                latitude = (Double)params.get("GPS_PARAM_LATITUDE");
                longitude = (Double)params.get("GPS_PARAM_LONGITUDE");
                horodate = (Date) params.get("GPS_PARAM_HORODATE_GMT");

                if(params.containsKey("GPS_PARAM_NB_SATELLITE")){
                    satelliteCount = (Integer) params.get("GPS_PARAM_NB_SATELLITE");
                }else{
                    // -1 marks a missing satellite count or HDOP, and NaN marks a missing
                    // altitude.
                    satelliteCount = -1;
                }
                if(params.containsKey("GPS_PARAM_HDOP")){
                    hdop = (Integer) params.get("GPS_PARAM_HDOP");
                }else{
                    hdop = -1;
                }
                if(params.containsKey("GPS_PARAM_ALTITUDE")){
                    altitudeM = (Double) params.get("GPS_PARAM_ALTITUDE");
                }else{
                    altitudeM = Double.NaN;
                }
                refInterne = (Long) params.get("GPS_PARAM_REF_INTERNE");
            }
        }

    }

}
