/*
 * Holds a set of map points that share one icon and a priority. A group is built by creating it
 * and then calling addItem for each point. Each point is stored as an AmaDesc carrying latitude,
 * longitude, a description and a title, and the points stay in insertion order in one list.
 * CartoFragment turns every point of a group with a non-null icon into a marker that uses the
 * shared icon.
 */
package quarolix;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Groupe d'items AMA partageant une meme icone
 */
public class AmaGroup {

    private int priority;

    // Icone des items
    private Drawable icon;

    // ID du groupe
    private int groupId;

    // Items dans l'ensemble
    private List<AmaDesc> items;

    public int getPriority() {
        return priority;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getCount() {
        // Counts the points added so far, which is zero for a new group.
        return this.items.size();
    }

    public List<AmaDesc> getItems() {
        // Returns the live list, so changes made through it show up in getCount and in later
        // marker creation.
        return this.items;
    }

    public AmaGroup(int groupId, int priority, Drawable icon) {
        // Initialiser la liste d'items
        this.items = new ArrayList<>();

        // Enregistrer les parametres
        this.groupId = groupId;
        this.priority = priority;
        this.icon = icon;
    }

    public void addItem(double latitude, double longitude, String descr, String title) {
        // AmaDesc is an inner class, so each point is created through its owning group here.
        items.add(new AmaDesc(latitude, longitude, descr, title));
    }

    // Debut de definition de la classe des items AMA
    public class AmaDesc {

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        @Override
        public String toString() {
            // The title is left out of this text.
            final StringBuilder sb = new StringBuilder("AmaDesc{");
            sb.append("latitude=").append(latitude);
            sb.append(", longitude=").append(longitude);
            sb.append(", description='").append(description).append('\'');
            sb.append('}');
            return sb.toString();
        }

        private double latitude;
        private double longitude;

        private String description;

        private String title;

        public AmaDesc(double latitude, double longitude, String description, String title) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.description = description;
            this.title = title;
        }


    }
}
