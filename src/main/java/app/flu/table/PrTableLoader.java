/*
 * Parses comma-separated hex vectors into evvolia$locale_table_pr and, from the same vectors,
 * builds a simplified outline of each road. loadFile inserts each vector inside a database script
 * and passes it to addPoint, which decodes its bit fields into a Point2 kept in the points list.
 * Once the file is read, computeFilaire sorts those points, keeps thinned coordinates per road in
 * the segments map, and writes them to a cache list and to KML. The points list and segments map
 * are shared state filled across these calls, so computeFilaire must run only after every point
 * has been added.
 */
package app.flu.table;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.cache2.RowValues;
import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.text.NumberComparator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads the PR vector table into evvolia$locale_table_pr. From the same vectors it builds a thinned
 * line per road and writes it to a cache list and a KML file.
 */
class PrTableLoader extends DefaultTable {

    /**
     * Distance in metres that a road's run must reach before its starting point is kept.
     */
    private final int maxSegmentLimit = 2000;
    private final int batchSize = 10;
    /**
     * Degrees added back to the decoded coordinate codes.
     */
    private final int originLatitude = 40;
    private final int originLongitude = -6;
    private List<Point2> points = new ArrayList();
    private double latitudeOrigin = (double) originLatitude;
    private double longitudeOrigin = (double) originLongitude;
    /**
     * Offsets are in hundred-thousandths of a degree: 40 becomes 4000000 and -6 becomes -600000,
     * so a latitude code of 8193 maps to (8193 + 4000000) / 100000 = 40.08193.
     */
    private int latitudeOffset = (int) Math.round(latitudeOrigin * 100000);
    private int longitudeOffset = (int) Math.round(longitudeOrigin * 100000);
    /**
     * A TreeMap keyed by roadId, so the output walks roads in ascending id order; each list holds
     * kept {lat, lon} pairs in insertion order.
     */
    private Map<Integer, List<Double[]>> segments = new TreeMap();

    // Unpacks the bit fields of an encoded vector into the point
    private void decodePoint(short[] codes, PrTableLoader.Point2 point) {
        // Fields straddle neighbouring entries as big-endian bit runs; for latitude, codes[0] is
        // shifted by 13 and codes[1] by 5, and the top bits of codes[2] are added. For example,
        // codes 1, 0, 8 give 8192 + 0 + 1 = 8193, while the low three bits of codes[2] begin the
        // longitude. Entries 0 to 13 are read, and loadFile only passes vectors of 18 or more.
        point.latitudeCode = (codes[0] << 13) + (codes[1] << 5) + (codes[2] >> 3);
        point.longitudeCode = ((codes[2] & 7) << 18) + (codes[3] << 10) + (codes[4] << 2) + (codes[5] >> 6);
        point.roadId = ((codes[5] & 63) << 4) + (codes[6] >> 4);
        point.stepCode = ((codes[6] & 15) << 6) + (codes[7] >> 2);
        point.cellCode = ((codes[7] & 3) << 8) + (codes[8] & 255);
        point.offsetCode = (codes[9] << 2) + (codes[10] >> 6);
        point.indexCode = ((codes[10] & 63) << 4) + (codes[11] >> 4);
        point.subIndex = ((codes[11] & 15) << 5) + (codes[12] >> 3);
        point.tailCode = ((codes[12] & 7) << 8) + codes[13];
    }

    /**
     * Writes every kept point as "lat,lon;" with nothing separating one road from the next.
     */
    private void writeCacheList() {
        StringBuilder sb = new StringBuilder();
        Iterator<List<Double[]>> iterator = this.segments.values().iterator();

        while (iterator.hasNext()) {
            List<Double[]> pointList = iterator.next();
            Iterator<Double[]> iterator2pp = pointList.iterator();

            while (iterator2pp.hasNext()) {
                Double[] point = iterator2pp.next();
                sb.append(point[0] + "," + point[1] + ";");
            }
        }

        try {
            CommonUtils.writeTextFile(AppConfig.confDirectory + "cache_list.txt", sb.toString());
        } catch (IOException e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "", this.logModule);
        }

    }

    /**
     * Creates the road's list on first use, so each roadId maps to a single list.
     */
    private void addSegmentPoint(Double lat, Double lon, int roadId) {
        List pointList;
        if (!this.segments.containsKey(roadId)) {
            pointList = new LinkedList();
            this.segments.put(roadId, pointList);
        } else {
            pointList = this.segments.get(roadId);
        }

        pointList.add(new Double[]{lat, lon});
    }

    /**
     * Puts every road into one LineString, so the last point of one road is joined to the first
     * point of the next; KML coordinates are written longitude first.
     */
    private void writeSingleLineKml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        sb.append("<Document>");
        sb.append("<name>trajet.kml</name><StyleMap id=\"msn_ylw-pushpin\"><Pair><key>normal</key><styleUrl>#sn_ylw-pushpin</styleUrl></Pair><Pair><key>highlight</key><styleUrl>#sh_ylw-pushpin</styleUrl></Pair></StyleMap>");
        sb.append("<Style id=\"sn_ylw-pushpin\"><IconStyle><scale>1.1</scale><Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon><hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle><LineStyle><color>ff0000ff</color><width>5</width></LineStyle></Style>");
        sb.append("<Style id=\"sh_ylw-pushpin\"><IconStyle><scale>1.3</scale><Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon><hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle><LineStyle><color>ff0000ff</color><width>5</width></LineStyle></Style>");
        sb.append("<Placemark><name>trajet</name><styleUrl>#msn_ylw-pushpin</styleUrl><LineString><tessellate>1</tessellate>");
        sb.append("<coordinates>");
        Iterator<List<Double[]>> iterator = this.segments.values().iterator();

        while (iterator.hasNext()) {
            List<Double[]> pointList = iterator.next();
            Iterator<Double[]> iterator2pp = pointList.iterator();

            while (iterator2pp.hasNext()) {
                Double[] point = iterator2pp.next();
                sb.append(point[1] + "," + point[0] + ",0 ");
            }
        }

        sb.append("</coordinates>").append("</LineString></Placemark>").append("</Document></kml>");

        try {
            CommonUtils.writeTextFile(AppConfig.logsDirectory + "filaireAutoroute.kml", sb.toString());
        } catch (IOException e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "", this.logModule);
        }

    }

    /**
     * Writes one Placemark per road, so roads stay unconnected. Both KML writers target the same
     * filaireAutoroute.kml path, and computeFilaire calls this one before the single-line writer.
     */
    private void writeMultiLineKml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        sb.append("<Document>");
        sb.append("<name>trajet.kml</name><StyleMap id=\"msn_ylw-pushpin\"><Pair><key>normal</key><styleUrl>#sn_ylw-pushpin</styleUrl></Pair><Pair><key>highlight</key><styleUrl>#sh_ylw-pushpin</styleUrl></Pair></StyleMap>");
        sb.append("<Style id=\"sn_ylw-pushpin\"><IconStyle><scale>1.1</scale><Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon><hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle><LineStyle><color>ff0000ff</color><width>5</width></LineStyle></Style>");
        sb.append("<Style id=\"sh_ylw-pushpin\"><IconStyle><scale>1.3</scale><Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon><hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle><LineStyle><color>ff0000ff</color><width>5</width></LineStyle></Style>");
        Iterator<List<Double[]>> iterator = this.segments.values().iterator();

        while (iterator.hasNext()) {
            List<Double[]> pointList = iterator.next();
            sb.append("<Placemark><name>trajet</name><styleUrl>#msn_ylw-pushpin</styleUrl><LineString><tessellate>1</tessellate>");
            sb.append("<coordinates>");
            Iterator<Double[]> iterator2pp = pointList.iterator();

            while (iterator2pp.hasNext()) {
                Double[] point = iterator2pp.next();
                sb.append(point[1] + "," + point[0] + ",0 ");
            }

            sb.append("</coordinates>");
            sb.append("</LineString></Placemark>");
        }

        sb.append("</Document></kml>");

        try {
            CommonUtils.writeTextFile(AppConfig.logsDirectory + "filaireAutoroute.kml", sb.toString());
        } catch (IOException e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "", this.logModule);
        }

    }

    /**
     * Decoding happens for every accepted vector, independently of the database row built from the
     * same shorts.
     */
    private void addPoint(short[] codes) {
        PrTableLoader.Point2 point = new PrTableLoader.Point2();
        this.decodePoint(codes, point);
        this.points.add(point);
    }

    // Keeps, per road, one point every maxSegmentLimit metres, then writes the cache list and the KML files
    private void computeFilaire() {
        try {
            long tStart = System.currentTimeMillis();
            // Sorting by Point2.compareTo groups points by roadId, then indexCode, then subIndex,
            // so each road's points come consecutively in the loop below.
            Collections.sort(this.points);
            int roadId = -1;
            int pointCount = 0;

            Double previousLat = null;
            Double previousLon = null;
            Double segmentStartLat = null;
            Double segmentStartLon = null;
            double segmentDistance = 0.0D;

            for (Iterator iterator = this.points.iterator(); iterator.hasNext(); ) {
                PrTableLoader.Point2 point = (PrTableLoader.Point2) iterator.next();
                double latitude = (double) (point.latitudeCode + this.latitudeOffset) / 100000.0D;
                double longitude = (double) (point.longitudeCode + this.longitudeOffset) / 100000.0D;
                Double lat;
                Double lon;
                // A new run starts at the first point or when the road changes. The previous
                // road's last point is kept then, so each road ends on its final point. A road's
                // first point is kept only if its run reaches the limit, so a road shorter than
                // 2000 m keeps only its last point.
                if (previousLat == null || previousLon == null || roadId != point.roadId) {
                    if (previousLat != null && previousLon != null) {
                        this.addSegmentPoint(previousLat, previousLon, roadId);
                    }

                    lat = latitude;
                    lon = longitude;
                    segmentStartLat = lat;
                    segmentStartLon = lon;
                    segmentDistance = 0.0D;
                } else {
                    // Distance adds up between consecutive points, not in a straight line from the
                    // run start. With points 800 m apart the sums are 800, 1600 and 2400, so at
                    // the third step the run start is kept and the current point becomes the new
                    // start.
                    double distance = CommonUtils.distanceMeters(previousLat, previousLon, latitude, longitude);
                    segmentDistance += distance;
                    lat = latitude;
                    lon = longitude;
                    if (segmentDistance >= (double) this.maxSegmentLimit) {
                        this.addSegmentPoint(segmentStartLat, segmentStartLon, roadId);
                        // Only threshold points are counted, not each road's final point, so the
                        // logged figure is below the number of points written.
                        ++pointCount;
                        segmentStartLat = lat;
                        segmentStartLon = lon;
                        segmentDistance = 0.0D;
                    }
                }

                roadId = point.roadId;
                previousLon = lon;
                previousLat = lat;
            }

            // Keeps the last road's final point, which the loop cannot add because no later road
            // change follows it.
            if (previousLat != null && previousLon != null) {
                this.addSegmentPoint(previousLat, previousLon, roadId);
            }

            this.writeCacheList();
            this.writeMultiLineKml();
            this.writeSingleLineKml();
            int tDiff = (int)(System.currentTimeMillis() - tStart);
            GlobalLogger.logWithCode(LogLevel.debug, "calculFilaire: " + pointCount + " points en " + tDiff + " ms", this.logModule);
        } catch (Exception e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), e, "calculFilaire", this.logModule);
        }

    }

    PrTableLoader() {
    }

    @Override
    public String getTableName() {
        return "table_pr";
    }

    @Override
    protected int loadFile(File file) {
        boolean realComplete = false;
        int realLineNb = 0;
        if (!file.exists()) {
            return -2;
        } else {
            long tStart = System.currentTimeMillis();
            // The table is created before beginScript, so its creation is not part of the script.
            if (!Database.tableExists("evvolia$locale_table_pr")) {
                Database.execute("create table evvolia$locale_table_pr(id_dalle INT,id_referentiel INT,vecteur VARCHAR(60),UNIQUE(id_dalle,id_referentiel,vecteur))");
            }

            BufferedReader reader = null;
            short ok = 0;

            try {
                reader = new BufferedReader(new FileReader(file));
                // The line returned after the parameters is the first data line to parse.
                String line = this.readFileParams(reader);
                this.startProgress(file.length());
                Database.beginScript();
                checkHeader();
                Database.deleteInScript("evvolia$locale_table_pr", "");
                if (line != null) {
                    do {
                        if (!line.equals("")) {
                            // Unlike the size loader, empty lines add nothing to progress here.
                            this.addBytesRead(line.length());
                            String[] tabLine = line.split(",");
                            // At least 18 fields are needed because entries 14 to 17 are read
                            // below and decodePoint reads 0 to 13.
                            if (tabLine.length > 17) {
                                short[] vecteur = new short[tabLine.length];

                                for (int i = 0; i < tabLine.length; ++i) {
                                    // Each field loses its first two characters and the rest is
                                    // read as hex into a short. A value above 7FFF or a field
                                    // shorter than two characters throws, which ends the whole
                                    // load in the catch block with realComplete false.
                                    vecteur[i] = Short.parseShort(tabLine[i].substring(2), 16);
                                }

                                int idReferentiel = vecteur[14];
                                // The three entries are combined in base 1000, so 1, 2 and 3 give
                                // 1002003.
                                int idDalle = vecteur[15] * 1000000 + vecteur[16] * 1000 + vecteur[17];
                                RowValues row = new RowValues();
                                row.putInteger("id_dalle", Integer.valueOf(idDalle));
                                row.putInteger("id_referentiel", Integer.valueOf(idReferentiel));
                                // The hex form of the whole vector is cut to 60 characters to fit
                                // the VARCHAR(60) column.
                                row.putTruncated("vecteur", CommonUtils.shortsToHex(vecteur), 60);
                                this.addPoint(vecteur);
                                Database.insertOrFail("evvolia$locale_table_pr", row);
                                ++realLineNb;
                                // Progress is reported on every hundredth stored vector.
                                if (realLineNb % 100 == 0) {
                                    this.notifyProgress(realLineNb);
                                }
                            } else {
                                GlobalLogger.logWithCode(LogLevel.warn, "Table Pk: Ligne non coherente \"" + line + "\", Verifiez que le format de table de pk est correct", this.logModule);
                            }
                        }

                        line = reader.readLine();
                    } while (line != null);
                }

                // realComplete is set before computeFilaire, which catches its own failures, so
                // the script's completion flag depends only on reading the file.
                realComplete = true;
                this.computeFilaire();
            } catch (Exception ex) {
                ++ok;
                GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), ex, "Pb à la lecture de la table des pk", this.logModule);
            } finally {
                // Runs after success and failure alike: it ends the script with realComplete, logs
                // only when endScript reports success, notifies listeners, then closes the reader.
                int tDiff = (int) (System.currentTimeMillis() - tStart);
                boolean success = Database.endScript("Script d\'insertion des vecteurs (" + realLineNb + ")", realComplete);
                if (success) {
                    GlobalLogger.logWithCode(LogLevel.info, "Nouveau fichier de table de Pr chargé. Version " + this.getVersion() + " " + realLineNb + " vecteurs chargés en " + tDiff + " ms", this.logModule);
                }

                this.notifyLoaded(success, realLineNb);
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), closeError, "", this.logModule);
                    }
                }

            }

            return ok > 0 ? -1 : 0;
        }
    }

    @Override
    public void purge() {
        String where = "";
        String request = "evvolia$locale_table_pr";
        Database.delete(request, where);
    }

    /**
     * Holds the fields decoded from one vector; only the coordinates, roadId, indexCode and
     * subIndex are used by the outline code.
     */
    private class Point2 implements Comparable<PrTableLoader.Point2> {
        int latitudeCode = 0;
        int longitudeCode = 0;
        int roadId = 0;
        int stepCode = 0;
        int cellCode = 0;
        int offsetCode = 0;
        int indexCode = 0;
        int subIndex = 0;
        int tailCode = 0;
        boolean flag = false;

        public Point2() {
        }

        @Override
        public int compareTo(PrTableLoader.Point2 o) {
            int result;
            if (o.roadId == this.roadId) {
                if (o.indexCode == this.indexCode) {
                    result = NumberComparator.compare(o.subIndex, this.subIndex);
                } else {
                    result = NumberComparator.compare(o.indexCode, this.indexCode);
                }
            } else {
                result = NumberComparator.compare(o.roadId, this.roadId);
            }

            return result;
        }
    }
}
