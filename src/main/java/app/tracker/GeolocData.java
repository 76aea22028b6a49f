/*
 * Holds one position snapshot in two parts, a GPS fix and a road-reference match, and carries it
 * between Android components as a Parcelable. setFix or setNoFix fill the GPS part. reset clears
 * the road part and setPositionData fills it, and positionOk tells which of the two ran last.
 * setSpeedHeading adds speed and heading. writeToParcel and the Parcel constructor must keep
 * exactly the same field order, since fields are read back by position; quality is not written, so
 * it comes back as 0.
 */
package app.tracker;

import android.os.Parcel;
import android.os.Parcelable;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.mission.PkConverter;
import app.text.CommonUtils;
import java.util.Date;

import vue.activite.fragments.VFrag_Panel_Geoloc;

public class GeolocData implements Parcelable {

    private boolean gpsOk;
    private Date date;
    private double latitude;
    private double longitude;
    private double altitude;
    private int quality;
    private int satellites;
    private int accuracy;
    private long timestamp;

    private boolean positionOk;
    private String autoroute;
    private int numAuto;
    private int trafficIndex;
    private int pr;
    private int prdam;
    private int longueurPr;
    private double distance;
    private int vitesseLimit;
    private int sensorMode;
    private int sens;
    private String routeLabel;
    private int extraA;
    private int extraB;

    private int routeIndex = -1;

    private int extraC;

    private int speed;
    // le cap
    private int heading;
    /**
     * Starts false and becomes true only through setSpeedHeading or a parcel that carried true.
     */
    private boolean hasFix = false;
    private boolean detailFlag;
    /** Position consumed by its reader. */
    private boolean acknowledged;

    public GeolocData(){
    }

    public GeolocData(Parcel in) {

        try {
            // Must have length four to match the array that writeToParcel writes. The four flags
            // are then copied out at the point where each field's turn comes.
            boolean bArray[] = new boolean[4];
            in.readBooleanArray(bArray);
            this.gpsOk = bArray[0];
            // A stored 0 means no date, so a date at the epoch itself also reads back as null.
            long timestamp = in.readLong();

            if (timestamp != 0) {
                this.date = new Date(timestamp);
            } else {
                this.date = null;
            }
            this.latitude = in.readDouble();
            this.longitude = in.readDouble();
            this.altitude = in.readDouble();
            this.satellites = in.readInt();
            this.accuracy = in.readInt();
            // This second long is the fix timestamp, separate from the date read above.
            this.timestamp = in.readLong();
            this.positionOk = bArray[1];
            this.autoroute = in.readString();
            this.numAuto = in.readInt();
            this.trafficIndex = in.readInt();
            this.pr = in.readInt();
            this.prdam = in.readInt();
            this.longueurPr = in.readInt();
            this.distance = in.readDouble();
            this.vitesseLimit = in.readInt();
            this.sensorMode = in.readInt();
            this.sens = in.readInt();
            this.routeLabel = in.readString();
            this.extraA = in.readInt();
            this.extraB = in.readInt();
            this.routeIndex = in.readInt();
            this.extraC = in.readInt();
            this.hasFix = bArray[2];
            this.speed = in.readInt();
            this.heading = in.readInt();
            this.detailFlag = bArray[3];
        } catch (Exception e) {
            // On any read failure the error is logged, and fields not yet read keep their
            // defaults, such as routeIndex -1.
            GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e, "Erreur a la recuperation de l'objet DataGeoloc");
        }

    }

    public boolean hasFix() {
        return hasFix;
    }

    /**
     * Returns extraB, which reset sets to its maxSpeed argument and setPositionData sets to ext_b.
     * The speed passed to setSpeedHeading is returned by getSpeedValue.
     */
    public int getSpeed() {
        return extraB;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setNoFix(Date horodatage_gmt) {
        this.gpsOk = false;
        this.date = horodatage_gmt;
        this.latitude = 0d;
        this.longitude = 0d;
        // Fills the position fields with placeholders (0, 0, altitude -65535, counts -1), and the
        // timestamp is the current clock, not a GPS time.
        this.altitude = -65535d;
        this.satellites = -1;
        this.accuracy = -1;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Sets gpsOk and overwrites every GPS field; hasFix, speed and heading are left unchanged.
     */
    public void setFix(Date horodatage_gmt, double latitude, double longitude, double altitude, int satellites, int accuracy, long gpsTimestamp) {
        this.gpsOk = true;
        this.date = horodatage_gmt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.satellites = satellites;
        this.accuracy = accuracy;
        this.timestamp = gpsTimestamp;
    }

    /**
     * Clears only the road-reference part; the GPS fix, speed, heading and extraC keep their
     * values.
     */
    public void reset(int maxSpeed, boolean detailFlag) {
        this.positionOk = false;
        this.autoroute = "";
        this.numAuto = -1;
        this.trafficIndex = -1;
        this.pr = -1;
        this.prdam = -1;
        this.longueurPr = 1000;
        this.distance = -65535d;
        this.vitesseLimit = -1;
        this.sensorMode = -1;
        this.sens = 5;
        this.routeLabel = "";
        this.extraA = -1;
        this.extraB = maxSpeed;
        this.detailFlag = detailFlag;
        this.routeIndex = -1;
    }

    /**
     * Sets positionOk, which getCellId requires, and stores theoric_angle in extraC, one of
     * getCellId's inputs.
     */
    public void setPositionData(String autoroute,
                                int numauto,
                                int indtrf,
                                int pr,
                                int prdam,
                                int long_pr,
                                double distance,
                                int vitesselimite,
                                int sensor_mode,
                                int sens,
                                String axe,
                                int ext_a,
                                int ext_b,
                                int route_index,
                                int theoric_angle) {
        this.positionOk = true;
        this.autoroute = autoroute;
        this.numAuto = numauto;
        this.trafficIndex = indtrf;
        this.pr = pr;
        this.prdam = prdam;
        this.longueurPr = long_pr;
        this.distance = distance;
        this.vitesseLimit = vitesselimite;
        this.sensorMode = sensor_mode;
        this.sens = sens;
        this.routeLabel = axe;
        this.extraA = ext_a;
        this.extraB = ext_b;
        // detailFlag is always cleared here, whatever reset set it to.
        this.detailFlag = false;
        this.routeIndex = route_index;
        this.extraC = theoric_angle;
    }

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setSpeedHeading(int speed, int heading) {
        // Marks hasFix regardless of gpsOk.
        this.hasFix = true;
        this.speed = speed;
        this.heading = heading;
    }

    public String getAutoroute() {
        return autoroute;
    }

    public int getHeading() {
        return heading;
    }

    public int getSensorSpeed() {
        // Returns vitesseLimit as given to setPositionData, or -1 after reset.
        return vitesseLimit;
    }

    public Integer getCellId() {
        // Returns null unless setPositionData ran after the last reset. Otherwise combines extraC,
        // heading and sens through PkConverter.angleDiff.
        if (positionOk) {
            return PkConverter.angleDiff(extraC, heading, sens);
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getQuality() {
        return quality;
    }

    public int getDistanceRounded() {
        // Math.round returns a long that is narrowed to int: 12.5 gives 13, and -65535 after reset
        // stays -65535.
        return (int) Math.round(distance);
    }

    public double getDistance() {
        return distance;
    }

    public String getSensLabel() {
        return VFrag_Panel_Geoloc.getSourceLabel(this.sens, this.routeLabel);

    }

    public int getAccuracy() {
        return accuracy;
    }

    public Date getDateFormatted() {
        return CommonUtils.toLocalDate(date);
    }

    public Date getDate() {
        return date;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getRouteLabel() {
        return routeLabel;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLongueurPr() {
        return longueurPr;
    }

    public int getSatellites() {
        return satellites;
    }

    /**
     * numAuto and trafficIndex are boxed on return and are never null; both are -1 after reset.
     */
    public Integer getNumAuto() {
        return numAuto;
    }

    public Integer getTrafficIndex() {
        return trafficIndex;
    }

    public Integer[] getPrPair() {
        Integer[] result = new Integer[0];
        // Returns an empty array unless both values are non-negative; for example, pr 12 and prdam
        // 350 give {12, 350}. After reset both are -1 and the array is empty, which PhotoData's
        // constructor reads as no PR.
        if (pr > -1 && prdam > -1) {
            result = new Integer[]{pr, prdam};
        }
        return result;
    }

    public int getSens() {
        return sens;
    }

    @Override
    public String toString() {
        return "DataGeoloc{" +
                "gpsOk=" + gpsOk +
                ", horo_don_gmt=" + date +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", positionOk=" + positionOk +
                ", autoroute='" + autoroute + '\'' +
                ", numAuto=" + numAuto +
                ", pr=" + pr +
                ", prdam=" + prdam +
                ", longueurPr=" + longueurPr +
                ", sens=" + sens +
                ", vitesse=" + speed +
                ", cap=" + heading +
                '}';
    }

    public int getRouteIndex() {
        return routeIndex;
    }

    public int getSpeedValue() {
        return speed;
    }

    public int getSensorMode() {
        return sensorMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This flag order must match bArray indices 0 to 3 in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{
                this.gpsOk,
                this.positionOk,
                this.hasFix,
                this.detailFlag
        });
        // A null date is written as 0, which the reader turns back into null.
        dest.writeLong(this.date != null ? this.date.getTime() : 0);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.altitude);
        dest.writeInt(this.satellites);
        dest.writeInt(this.accuracy);
        dest.writeLong(this.timestamp);
        dest.writeString(this.autoroute);
        dest.writeInt(this.numAuto);
        dest.writeInt(this.trafficIndex);
        dest.writeInt(this.pr);
        dest.writeInt(this.prdam);
        dest.writeInt(this.longueurPr);
        dest.writeDouble(this.distance);
        dest.writeInt(this.vitesseLimit);
        dest.writeInt(this.sensorMode);
        dest.writeInt(this.sens);
        dest.writeString(this.routeLabel);
        dest.writeInt(this.extraA);
        dest.writeInt(this.extraB);
        dest.writeInt(this.routeIndex);
        dest.writeInt(this.extraC);
        dest.writeInt(this.speed);
        dest.writeInt(this.heading);
    }

    /**
     * Lets Android rebuild instances through the Parcel constructor.
     */
    public static final Creator<GeolocData> CREATOR
            = new Creator<GeolocData>() {
        @Override
        public GeolocData createFromParcel(Parcel in) {
            return new GeolocData(in);
        }

        @Override
        public GeolocData[] newArray(int size) {
            return new GeolocData[size];
        }
    };

    public boolean isGpsOk() {
        return gpsOk;
    }

    public boolean isPositionOk() {
        return positionOk;
    }

    public boolean isDetailFlag() {
        return detailFlag;
    }

    /** Marks the position as consumed. */
    public void acknowledgePosition() {
        this.acknowledged = true;
    }
}
