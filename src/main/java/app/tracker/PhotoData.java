/*
 * Describes one photo with its capture time, location, road reference and free-text fields, and
 * carries it between Android components as a Parcelable. The constructor that takes coordinates
 * marks the position as known and derives prOk from the length of the PR pair. writeToParcel and
 * the Parcel constructor must keep the same field order, and the date is sent as text in
 * displayFormat. setComment and getCommentValue use comment, setSubtitle and getDescription use
 * description, and setDescription and getComment use comment2.
 */
package app.tracker;

import android.os.Parcel;
import android.os.Parcelable;

import app.config.AppConfig;
import app.log.LogListener;
import fr.evvolia.king.AppLogger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoData implements Parcelable {

    /**
     * Formats the timestamp string set at construction; each instance holds its own formatter.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    private String timestamp;
    private String comment;
    private double latitude;
    private double longitude;
    private Date date;

    private String title;

    private String label;

    private Integer[] prPair = new Integer[2];
    private int tpcDistance;
    private boolean positionOk;
    private boolean prOk;
    private String description = "";

    private String comment2 = "";

    private SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private int secondaryValue;

    public PhotoData() {
        this.timestamp = timestampFormat.format(new Date());
        this.comment = "";
        this.positionOk = false;
        this.prOk = false;
        this.date = new Date();
    }

    public PhotoData(double latitude, double longitude, Date date,
                     Integer[] prPair, String label, String title,
                     int gap, int secondaryValue) {
        this.latitude = latitude;
        this.longitude = longitude;
        // A null date falls back to the current time, so the timestamp is always derived from a
        // non-null date.
        if (date != null) {
            this.date = date;
        } else {
            this.date = new Date();
        }
        this.timestamp = timestampFormat.format(this.date);
        this.prPair = prPair;
        this.label = label;
        this.comment = "";
        this.title = title;
        this.tpcDistance = gap;
        this.positionOk = true;
        // prPair must not be null. An empty array, which GeolocData.getPrPair gives when either
        // value is negative, makes prOk false.
        this.prOk = prPair.length > 0;
        this.secondaryValue = secondaryValue;
    }

    public String getTitle() {
        return title;
    }

    public int getTpcDistance() {
        return tpcDistance;
    }

    public int getSecondaryValue() {
        return secondaryValue;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PhotoData(Parcel in) {
        try {
            this.latitude = in.readDouble();
            this.longitude = in.readDouble();
            // The date travels at one-second precision, so milliseconds are lost. Text that fails
            // to parse jumps to the catch, leaving date null and the remaining fields at their
            // initial values.
            this.date = this.displayFormat.parse(in.readString());
            boolean bArray[] = new boolean[2];
            in.readBooleanArray(bArray);
            this.positionOk = bArray[0];
            this.prOk = bArray[1];

            this.timestamp = in.readString();
            // Always rebuilt with two elements, so an empty pair written as 0, 0 comes back as {0,
            // 0} while prOk stays false.
            this.prPair = new Integer[2];
            this.prPair[0] = in.readInt();
            this.prPair[1] = in.readInt();
            this.comment = in.readString();
            this.label = in.readString();
            this.title = in.readString();

            this.tpcDistance = in.readInt();
            this.description = in.readString();
            this.secondaryValue = in.readInt();
            this.comment2 = in.readString();
        } catch (ParseException e) {
            AppLogger.logExceptionInfoCode(LogListener.LogLevel.erreur,
                    this.getClass().getName(), e,
                    "DataPhoto(Parcel in)", 0);

        }
    }

    public String getComment() {
        return comment2;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getCommentValue() {
        return comment;
    }


    public Integer[] getPrPair() {
        return prPair;
    }

    public String getLabel() {
        return label;
    }

    public boolean hasPr() {
        return prOk;
    }

    public boolean isPositionOk() {
        return positionOk;
    }


    public void setDescription(String description) {
        this.comment2 = description;
    }

    public void setSubtitle(String subtitle) {
        this.description = subtitle;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        // A null label is left out; AppConfig formats the pair and the signed distance.
        return title
                + ((label != null) ? "  " + label : "")
                + "  PR" + AppConfig.formatIntPair(prPair)
                + "  écartTPC" + AppConfig.formatSigned(tpcDistance) + "m";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // date must be non-null here; both non-parcel constructors set it.
        dest.writeString(displayFormat.format(date));
        dest.writeBooleanArray(new boolean[]{this.positionOk, this.prOk});
        dest.writeString(this.timestamp);
        // A pair that is too short or holds a null is sent as 0, 0, so the reader can always read
        // two ints.
        if (this.prPair.length < 2 || this.prPair[0] == null || this.prPair[1] == null) {
            dest.writeInt(0);
            dest.writeInt(0);
        } else {
            dest.writeInt(this.prPair[0]);
            dest.writeInt(this.prPair[1]);
        }
        dest.writeString(this.comment);
        dest.writeString(this.label);
        dest.writeString(this.title);
        dest.writeInt(this.tpcDistance);
        dest.writeString(this.description);
        dest.writeInt(this.secondaryValue);
        dest.writeString(this.comment2);
    }

    public static final Parcelable.Creator<PhotoData> CREATOR
            = new Parcelable.Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };
}
