/*
 * Converts latitude/longitude positions into route references (station, level, metre offset) by
 * matching them against packed line-segment records, and maps a reference back to a position in
 * locate. buildTable loads raw short[] records from the RouteSource, indexes them by station then
 * level, and reorders them into latitude bands described by segments. convert then scans the bands
 * near the query point, keeps a best candidate on the tracked station and a best one on any other
 * station, picks one and derives level and offset from it. The search methods pass their results
 * through shared instance fields, so buildTable must run before convert, and each convert call
 * depends on state left by the previous one.
 */
package autoroute;

import app.cache2.GlobalLogger;
import app.log.LogListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RouteTable {

	/**
	 * Maps station to level to that level's records, ordered by descending time through
	 * ByLevelComparator; records with equal time under the same station and level count as
	 * duplicates, so the set keeps only the first one added.
	 */
	private Map<Integer, Map<Integer, Set<TableRecord>>> index;

	/**
	 * Cosines of whole degrees 0 to 89, indexed by the integer latitude in degrees.
	 */
	private double[] cosTable;

	private boolean ready;
	private double latitude;
	private double longitude;
	/**
	 * Origin in 1e-5 degree units; decoded record coordinates and query points are both taken
	 * relative to it.
	 */
	private int latOffset;
	private int lonOffset;
	private RouteSource dataSource;
	private AutorouteSource stationSource;
	private boolean useFixed;
	/**
	 * Band matched by the last search; the next search starts two bands before it.
	 */
	int segmentIndex;
	private int segmentCount;
	/**
	 * Band boundaries: startIndex is the first record index of the band and endIndex is that
	 * record's x. The last entry is a closing marker whose startIndex equals the record count.
	 */
	private Segment[] segments;
	/**
	 * Raw records of 14 shorts each, as read by decodeRecord; buildTable reorders this list to
	 * follow the bands.
	 */
	private ArrayList<short[]> records;

	private Map<Integer, StationInfo> stationInfos = new LinkedHashMap<>();


	public static class Segment {
		public int startIndex;
		public int endIndex;

		public Segment(int start, int end) {
			startIndex = start;
			endIndex = end;
		}
	}

	/**
	 * Stays 1 while no candidate has been found in the current search and is reset to 0 by
	 * recordCandidate; convert reports it as routeIndex.
	 */
	byte searching;

	public enum Site {
		Pampelune,
		Tamchekett
	}

	/**
	 * The origin starts at 40 and -6 degrees, giving offsets of 4000000 and -600000.
	 */
	public RouteTable(RouteSource dataSource, AutorouteSource stationSource, boolean useFixed, Site site) {
		this.index = new TreeMap<>();
		this.ready = false;
		this.dataSource = dataSource;
		this.stationSource = stationSource;
		this.useFixed = useFixed;
		this.site = site;

		initCosTable();

		this.latitude = 40.0D;
		this.longitude = -6.0D;

		this.latOffset = (int)Math.round(this.latitude * 100000.0D);
		this.lonOffset = (int)Math.round(this.longitude * 100000.0D);

	}

	public RouteTable(RouteSource dataSource, AutorouteSource stationSource, boolean useFixed) {
		this(dataSource, stationSource, useFixed, Site.Pampelune);
		initCosTable();
	}

	/**
	 * Half-widths of the box filter, in the same 1e-5 degree units as the record coordinates.
	 */
	private final int lonWindow = 1654;
	private final int latWindow = 1170;

	private final int stepSize = 2;
	private final int byteRange = 256;
	private final int variantFlag = 128;
	private final int variantIndexMask = 7;
	private final int variantTypeFlag = 8;
	private final int mainCandidate = 0;
	private final int altCandidate = 1;
	private final int defaultLatitude = 40;
	private final int defaultLongitude = -6;

	/**
	 * Resets both candidates, converts the query to origin-relative units and scans every band the
	 * latitude window overlaps, passing records inside the box to evaluateCandidate.
	 */
	private void searchSegments(int latInt, int lonInt) {
		boolean negativeLon = (lonInt <= 0);
		int absLonInt = Math.abs(lonInt);

		this.mainDist = 1.0E6D;
		this.altDist = 1.0E6D;
		this.mainOffset = 1.0E6D;
		this.altOffset = 1.0E6D;
		this.curY = 0.0D;
		this.curX = 0.0D;
		this.altFound = 0;
		this.mainFound = 0;

		searching = 1;

		double latMeters = offsetLatitude(latInt);
		// The absolute value and the sign flag cancel out, so this is lonInt minus lonOffset:
		// -5.99 gives -599000, and -599000 + 600000 = 1000.
		double lonMeters = offsetLongitude(absLonInt, negativeLon ? (byte) 1 : (byte) 0);

		// Whole degrees of latitude select the cosine that scales longitudes, so the query and the
		// segment ends share one scaled plane.
		int latIndex = Math.abs(latInt / 100000);
		double adjustedLatFactor = lonMeters * cosTable[latIndex];

		// Start two bands below the last match, so a point that moved slightly south is still
		// found without rescanning from band 0.
		int startIdx = segmentIndex;
		if (startIdx > 2)
			startIdx -= 2;
		else
			startIdx = 0;
		segmentIndex = startIdx;

		double minLat = latMeters - latWindow;
		// If the window's lower edge lies below the start band's boundary, fall back to scanning
		// from band 0.
		if (minLat < segments[this.segmentIndex].endIndex) segmentIndex = startIdx = 0;

		for (int i = startIdx; i < segmentCount - 1; i++) {
			// A band is scanned when either edge of the window falls between its boundary and the
			// next band's, or when it is the last real band before the closing marker.
			if ((minLat >= segments[i].endIndex && minLat < segments[i + 1].endIndex) ||
					((latMeters + latWindow >= segments[i].endIndex)
							&& (latMeters + latWindow < segments[i + 1].endIndex))
					|| (i == segmentCount - 2)) {

				int recStart = segments[i].startIndex;
				int recEnd = segments[i + 1].startIndex;

				segmentIndex = i;

				for (int r = recStart; r < recEnd; r++) {
					decodeRecord(r, workRecord);

					double adjustedLon = workRecord.y;
					// Box test on unscaled coordinates: the longitude gap must be under lonWindow
					// and the latitude gap under latWindow.
					if (((adjustedLon >= lonMeters) ? adjustedLon - lonMeters : lonMeters - adjustedLon) < lonWindow) {

						double adjustedLat = workRecord.x;
						if (((adjustedLat >= latMeters) ? adjustedLat - latMeters : latMeters - adjustedLat) < latWindow)
							evaluateCandidate(adjustedLatFactor, latMeters, latIndex, workRecord);
					}
				}
			}

			// segments are ordered by latitude: nothing further up can be in range
			if (latMeters + latWindow < segments[i].endIndex)
				break;
		}
	}

	/**
	 * Scratch record reused by searchSegments; recordCandidate copies it before storing it.
	 */
	TableRecord workRecord = new TableRecord();

	/**
	 * Drops a perpendicular from the query point onto the segment's line in the (scaled y, x)
	 * plane. It measures how far along from the start the foot lies and how far to the side the
	 * point is, then rejects points behind the start, points beyond twice the scaled tolerance,
	 * and side offsets of 1000 or more.
	 */
	private void evaluateCandidate(double adjustedLatFactor, double latMeters, int latIndex, TableRecord record) {
		double adjStartY = getStartY(record) * this.cosTable[latIndex];
		double startX = getStartX(record);

		double adjEndY = endY(record) * this.cosTable[latIndex];
		double endX = endX(record);

		double projY;
		double projX;

		// A horizontal or vertical segment has a zero or undefined slope, so its foot point is
		// taken directly.
		if (adjStartY == adjEndY) {
			projY = adjStartY;
			projX = latMeters;
		} else if (startX == endX) {
			projY = adjustedLatFactor;
			projX = startX;
		} else {
			double slope = (endX - startX) / (adjEndY - adjStartY);
			double intercept = startX - slope * adjStartY;
			double invSlope = 1.0D / slope;

			// Intersection of the line x = slope*y + intercept with the perpendicular through the
			// query point, whose slope is -invSlope.
			projY = (latMeters + invSlope * adjustedLatFactor - intercept) / (slope + invSlope);
			projX = slope * projY + intercept;
		}

		double dx = projY - adjStartY;
		double dy = projX - startX;
		double dist = Math.sqrt(dx * dx + dy * dy) * 1.111D;
		double distX = adjEndY - adjStartY;
		double distY = endX - startX;
		double seglen = record.tolerance * 1.111D;

		double distToStart_x = adjustedLatFactor - adjStartY;
		double distToStart_y = latMeters - startX;

		// A negative dot product of the segment direction and the start-to-query vector means the
		// point lies before the segment start.
		if (distX * distToStart_x + distY * distToStart_y < 0.0D)
			return;

		if (dist < seglen * 2.0D) {
			double deltaX = adjustedLatFactor - projY;
			double deltaY = latMeters - projX;
			double offset = Math.sqrt(deltaX * deltaX + deltaY * deltaY) * 1.111D;

			if (offset >= 1000.0D)
				return;

			double totalDist = offset + dist;

			int targetMeter = record.station;
			// The sign of the cross product tells which side of the segment direction the point is
			// on; a positive cross product gives a negative side offset.
			double ecart = (distX * distToStart_y - distY * distToStart_x > 0.0D) ? -offset : offset;

			int recType = -1;

			// A record on the tracked station competes for the main slot. If the tracked flags
			// have bit 0x80 set, it must have a smaller absolute side offset and an along distance
			// under twice the unscaled tolerance; otherwise it only needs a smaller total. Records
			// on other stations compete for the alt slot by total distance.
			if (targetMeter == this.station) {
				if ((this.flags & 0x80) != 0) {
					if (Math.abs(ecart) < Math.abs(this.mainOffset)) {
						if (dist < (record.tolerance * 2)) {
							recType = 0;
						} else {
							return;
						}
					} else {
						return;
					}
				} else if (totalDist < this.mainDist) {
					recType = 0;
				} else {
					return;
				}
			} else if (totalDist < this.altDist) {
				recType = 1;
			} else {
				return;
			}

			recordCandidate(recType, totalDist, dist, ecart, record, seglen, adjStartY, startX, adjEndY, endX);
		}
	}

	private int	altHeading, mainHeading;
	
	/**
	 * The caller passes the total distance as dist and the along distance as offset. The stored
	 * record is a fresh copy, so its copy flag is set, which is what convert checks for.
	 */
	private void recordCandidate(int recType, double dist, double offset, double ecart, TableRecord record, double seglen, double adjStartY, double startX, double adjEndY, double endX) {
		switch (recType) {
		case 0:
			this.mainDist = dist;
			this.mainX = offset;
			this.mainOffset = ecart;
			this.mainRecord = new TableRecord(record);
			this.altY = seglen;
			this.mainFound = 1;
			this.searching = 0;
			mainHeading = computeHeading(adjStartY, startX, adjEndY, endX, record.tolerance);

			break;
		case 1:
			this.altDist = dist;
			this.altX = offset;
			this.altOffset = ecart;
			this.altRecord = new TableRecord(record);
			this.lastDistance = seglen;
			this.altFound = 1;
			this.searching = 0;
			altHeading = computeHeading(adjStartY, startX, adjEndY, endX, record.tolerance);

			break;
		}
	}

	/**
	 * With no tracked station, only the other-station candidate can be taken. Otherwise a main
	 * candidate is kept unless its offset exceeds maxMain while the alt offset stays within
	 * maxAlt. With limits 20/15, a main offset of 25 and an alt offset of -10 switch to the alt
	 * candidate through applyMain.
	 */
	private void selectCandidate() {
		double maxMain;
		double maxAlt;

		if (this.station == 0) {
			if (this.altFound != 0)
				applyMain();
			return;
		}

		if ((this.flags & 0x80) != 0) {
			maxMain = 3.0D;
			maxAlt = 2.0D;
		} else {
			maxMain = this.maxDelta;
			maxAlt = this.maxDeltaAlt;
		}

		if (this.mainFound != 0 && this.altFound != 0) {
			if (!(this.mainOffset > maxMain || this.mainOffset < -maxMain))
				applyAlt();
			else if (!(this.altOffset <= maxAlt && this.altOffset >= -maxAlt))
				applyAlt();
			else
				applyMain();
		} else if (this.mainFound != 0) {
			applyAlt();
		} else if (this.altFound != 0) {
			applyMain();
		}
	}

	/**
	 * Copies the alt-candidate fields into the current result. Variant bit 0x80 marks a variant:
	 * type 2 if bit 0x8 is set, else 1, with the index in the low 3 bits, so 0x8B gives type 2 and
	 * index 3.
	 */
	private void applyMain() {
		this.curX = this.altX;
		this.curY = this.altOffset;
		this.selected = this.altRecord;
		this.lastX = this.lastDistance;
		this.heading	= altHeading;

		this.flags = this.selected.variant;
		int flags = this.flags;

		this.variantType = 0;
		this.variantIndex = 0;

		if ((flags & 0x80) != 0) {
			if ((flags & 0x8) != 0)
				this.variantType = 2;
			else
				this.variantType = 1;

			this.variantIndex = flags & 0x7;
		}
	}

	/**
	 * Same as applyMain, but copies the main-candidate fields.
	 */
	private void applyAlt() {
		this.curX = this.mainX;
		this.curY = this.mainOffset;
		this.selected = this.mainRecord;
		this.lastX = this.altY;
		this.heading	= mainHeading;

		this.flags = this.selected.variant;
		int flags = this.flags;

		this.variantType = 0;
		this.variantIndex = 0;

		if ((flags & 0x80) != 0) {
			if ((flags & 0x8) != 0)
				this.variantType = 2;
			else
				this.variantType = 1;

			this.variantIndex = flags & 0x7;
		}
	}

	/**
	 * Re-sorts each band's slice of entries, delimited by consecutive startIndex values, by y in
	 * place, leaving the order of the bands unchanged.
	 */
	private void sortWithinSegments(List<SortEntry> list) {
		for (int seg = 0; seg < segments.length - 2; seg++) {
			int endIdx = segments[seg + 1].startIndex - 1;
			List<SortEntry> subList = new ArrayList<>();

			for (int j = segments[seg].startIndex; j <= endIdx; j++)
				subList.add(list.get(j));

			sortByOffset(subList);

			int pos = segments[seg].startIndex;
			for (int k = 0; k < subList.size(); k++)
				list.set(pos++, subList.get(k));
		}
	}

	private class ByPositionComparator implements Comparator<SortEntry> {
		@Override
		public int compare(SortEntry a, SortEntry b) {
			return Integer.valueOf(a.position).compareTo(b.position);
		}
	}

	private class ByOffsetComparator implements Comparator<SortEntry> {
		@Override
		public int compare(SortEntry a, SortEntry b) {
			return Integer.valueOf(a.offset).compareTo(b.offset);
		}
	}

	private void sortByPosition(List<SortEntry> list) { 
		Collections.sort(list, new ByPositionComparator());
	}

	private void sortByOffset(List<SortEntry> list) {
		Collections.sort(list, new ByOffsetComparator());
	}

	/**
	 * position is the record's x, offset its y, and index its place in the unsorted list, which
	 * buildTable uses to reorder the raw records.
	 */
	private class SortEntry {
		public int position;
		public int offset;

		int index;

		public SortEntry(int position, int offset, int index) {
			this.position = position;
			this.offset = offset;
			this.index = index;
		}
	}

	/**
	 * Creates the level map and the time-ordered set the first time a station or level is seen.
	 */
	private void indexRecord(TableRecord record) {
		Map<Integer, Set<TableRecord>> map = null;

		if (!index.containsKey(record.station)) {
			map = new TreeMap<>();
			index.put(record.station, map);
		} else
			map = index.get(record.station);

		Set<TableRecord> set = null;

		if (!map.containsKey(record.level)) {
			set = new TreeSet<>(new ByLevelComparator());
			map.put(record.level, set);
		} else
			set = map.get(record.level);

		set.add(record);
	}

	private void addSegment(List<Segment> list, int start, int end) {
		list.add(new Segment(start, end));
	}


	/**
	 * Returns a point moved sideways from (lat, lon) by |sign*360|/40000000, perpendicular to the
	 * line from the segment start to that point. If the point is the segment start, it moves
	 * perpendicular to the segment itself; if the segment has no length, it moves along latitude.
	 */
	private double[] projectOntoLine(double lat, double lon, int sign, double canvasLat, double canvasLng, double canvasNorth, double canvasEast) {
		double cosLat = Math.cos(Math.toRadians(lat));
		double deltaLatMeters = sign * 360;

		double latStep = Math.abs(deltaLatMeters / 40000000.0D);
		double northStep;
		double westStep;
		double eastStep;
		double nord = lat;

		if (lon != canvasLng) {
			double latDiff = lat - canvasLat;
			double lonDiff = (lon - canvasLng) * cosLat;

			double adjStep = latStep / Math.sqrt(Math.pow(latDiff / lonDiff, 2.0D) + 1.0D);
			northStep = lat + adjStep;
			westStep = lon * cosLat - adjStep * latDiff / lonDiff;
			eastStep = lon * cosLat + adjStep * latDiff / lonDiff;
			nord = lat - adjStep;
		} else if (lat != canvasLat) {
			westStep = (lon + latStep) * cosLat;
			eastStep = (lon - latStep) * cosLat;
			northStep = lat;
		} else if (canvasNorth != canvasLat) {
			double adjRatio = (canvasEast - canvasLng) * cosLat / (canvasNorth - canvasLat);
			double adjStep = latStep / Math.sqrt(Math.pow(adjRatio, 2.0D) + 1.0D);
			eastStep = canvasLng * cosLat - adjStep;
			nord = canvasLat + adjRatio * adjStep;
			westStep = canvasLng * cosLat + adjStep;
			northStep = canvasLat - adjRatio * adjStep;
		} else {
			westStep = canvasLng * cosLat;
			northStep = canvasLat + latStep;
			nord = canvasLat - latStep;
			eastStep = westStep;
		}

		// pick the candidate lying on the requested side of the segment
		double cross = (canvasEast - canvasLng) * cosLat * (northStep - canvasLat)
				- (westStep - canvasLng * cosLat) * (canvasNorth - canvasLat);

		// The cross product of the segment direction with the first candidate decides its side:
		// sign > 0 keeps it when the cross product is <= 0, and otherwise the opposite candidate
		// is returned.
		if ((sign > 0) ? (cross <= 0.0D) : (cross >= 0.0D))
			return new double[] { northStep, westStep / cosLat };
		return new double[] { nord, eastStep / cosLat };
	}


	private void buildSortKeys(List<SortEntry> list) {
		TableRecord rec = new TableRecord();

		for (int r = 0; r < records.size(); r++) {
			decodeRecord(r, rec);
			list.add(new SortEntry(rec.x, rec.y, r));
		}
	}

	/**
	 * Starts a new band whenever the scaled x gaps summed since the last band start reach 3000.
	 * Gaps of 1000 give 1111.1, 2222.2 and then 3333.3, so the third gap opens a band. An empty
	 * list gives no bands, and convert then returns null.
	 */
	private void buildSegments(List<SortEntry> list) {
		double cumulDist;

		if (list.isEmpty()) {
			segments = new Segment[0];
		} else {
			List<Segment> segList = new LinkedList<>();
			addSegment(segList, 0, list.get(0).position);
			cumulDist = 0.0D;

			for (int k = 1; k < list.size(); k++) {
				double delta = list.get(k).position - list.get(k - 1).position;
				cumulDist += 1.1111D * delta;

				if (cumulDist >= 3000.0D) {
					addSegment(segList, k, list.get(k).position);
					cumulDist = 0.0D;
				}
			}

			addSegment(segList, list.size(), list.get(list.size() - 1).position);
			segments = new Segment[segList.size()];
			// The array returned by toArray replaces the pre-sized one.
			segments = segList.toArray(new Segment[0]);
		}

		segmentCount = segments.length;
	}

	private double offsetLatitude(int latInt) {
		return latInt - this.latOffset;
	}

	private double offsetLongitude(int lonInt, byte lonSign) {
		return ((lonSign != 0) ? -lonInt : lonInt) - this.lonOffset;
	}

	private void initCosTable() {
		this.cosTable = new double[90];

		for (int i = 0; i < this.cosTable.length; i++) {
			this.cosTable[i] = Math.cos(Math.toRadians(i));
		}
	}

	private void indexAll() {
		for (int i = 0; i < this.records.size(); i++) {
			TableRecord record = new TableRecord();
			decodeRecord(i, record);
			indexRecord(record);
		}
	}

	/**
	 * The low 9 bits of flagsY hold the length and bit 512 holds the direction: y = 1000 with
	 * flagsY = 532 gives an end of 980.
	 */
	private int endY(TableRecord record) {
		int negativeDelta = record.flagsY;
		int seg = negativeDelta & 511;

		int lon = record.y;

		return ((negativeDelta & 512) != 0) ? (lon - seg) : (lon + seg);
	}

	private int getStartY(TableRecord record) {
		return record.y;
	}

	private int endX(TableRecord record) {
		int negativeDelta = record.flagsX;
		int seg = negativeDelta & 511;

		int lat = record.x;

		return ((negativeDelta & 512) != 0) ? (lat - seg) : (lat + seg);
	}

	private int getStartX(TableRecord record) {
		return record.x;
	}

	/**
	 * Treats the x change over the tolerance as a cosine and takes its arc cosine in degrees,
	 * mirrored to 360 minus that angle when y decreases. A ratio outside [-1, 1] gives NaN, which
	 * Math.round turns into 0, and the final % 360 maps 360 to 0.
	 */
	private int	computeHeading(double adjStartY, double startX, double adjEndY, double endX, int tolerance) {
		double	innerHeading	= (( endX - startX) / (double)tolerance);		
		if ( ( adjEndY - adjStartY) >= 0) {
			innerHeading	= Math.acos( innerHeading) * 180.0D / 3.1415D;
		}
		else {
			innerHeading	= 360.0D - Math.acos( innerHeading) * 180.0D / 3.1415D;
		}
		
		return (int)Math.round(innerHeading)%360; 
		
	}
	
	/**
	 * isCopy is true only for records copied by recordCandidate; convert clears it on selected so
	 * it can tell whether this call found a match.
	 */
	private class TableRecord {

		int x = 0;
		int y = 0;
		int station = 0;
		int flagsX = 0;
		int flagsY = 0;
		int tolerance = 0;
		int level = 0;
		int time = 0;
		int variant = 0;
		boolean isCopy = false;

		public TableRecord(TableRecord rec) {
			this.x = rec.x;
			this.y = rec.y;
			this.station = rec.station;
			this.flagsX = rec.flagsX;
			this.flagsY = rec.flagsY;
			this.tolerance = rec.tolerance;
			this.level = rec.level;
			this.time = rec.time;
			this.variant = rec.variant;
			this.isCopy = true;
		}

		public TableRecord() {
		}

		public boolean isCopyFlag() {
			return this.isCopy;
		}

		public void setCopyFlag(boolean flag) {
			this.isCopy = flag;
		}
	}

	/**
	 * Orders records by descending time and treats equal times as equal.
	 */
	private class ByLevelComparator implements Comparator<TableRecord> {

		@Override
		public int compare(TableRecord r1, TableRecord r2) {
			if (r1.time < r2.time)
				return 1;
			if (r1.time > r2.time)
				return -1;

			return 0;
		}
	}

	public void resetOrigin() {
		this.setOrigin(40.0D, -6.0D);
	}

	/**
	 * Later searches and locate calls subtract these offsets; records already stored are not
	 * changed.
	 */
	public void setOrigin(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
		this.latOffset = (int)Math.round(this.latitude * 100000.0D);
		this.lonOffset = (int)Math.round(this.longitude * 100000.0D);
	}

	/**
	 * Indexing runs on decoded copies, so reordering the raw list afterwards does not affect the
	 * index. The keys are then sorted by x, cut into bands, and each band is sorted by y, and this
	 * order is used to rebuild the record list.
	 */
	public void buildTable() {
		segmentIndex = 0;
		station = 0;		
		
		this.records = this.dataSource.getCoordinates();

		long startTime = System.currentTimeMillis();
		this.indexAll();

		List<SortEntry> sortList = new ArrayList<>(this.records.size());

		buildSortKeys(sortList);
		sortByPosition(sortList);
		buildSegments(sortList);
		sortWithinSegments(sortList);

		// A copy is needed because the list is cleared before it is refilled from the sorted
		// indices.
		ArrayList<short[]> temp = new ArrayList<>(this.records);
		this.records.clear();

		for (SortEntry entry : sortList) {
			this.records.add(temp.get(entry.index));
		}

		long endTime = System.currentTimeMillis() - startTime;
		
		GlobalLogger.log(LogListener.LogLevel.debug, "temps de calcul de la procedure TablePk.calculTabEmbarquee(): " + endTime + "ms");
		this.ready = true;
	}

	public void loadStations() {
		if (stationSource != null) stationInfos = stationSource.getEntries();
	}

	/**
	 * Returns the lowest level, ten times the smallest time in that level (the last entry in
	 * descending order), the highest level, and ten times its largest time (the first entry).
	 * Returns null for an unknown station or one with no levels.
	 */
	public Integer[] findBounds(int stationLgn) {
		if (this.index.containsKey(stationLgn)) {
			Map<Integer, Set<TableRecord>> stationMap = this.index.get(stationLgn);

			if (stationMap != null && !stationMap.isEmpty()) {
				int minK = 9999;
				int maxK = 0;

				for (Integer rec : stationMap.keySet()) {
					if (rec < minK)
						minK = rec;

					if (rec > maxK)
						maxK = rec;
				}

				int minM = -1;
				int maxM = -1;

				for (TableRecord record : stationMap.get(minK)) {
					minM = record.time * 10;
				}

				Set<TableRecord> maxList = stationMap.get(maxK);
				if (maxList.iterator().hasNext()) {
					maxM = maxList.iterator().next().time * 10;
				}

				if (minM != -1 && maxM != -1)
					return new Integer[] { minK, minM, maxK, maxM };
			}
		}

		return null;
	}

	/**
	 * Counts the records the source returns now, not the ones held in the table.
	 */
	public int recordCount() {
		return this.dataSource.getCoordinates().size();
	}

	// Getters
	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public boolean hasStations() {
		return this.stationSource.isLoaded();
	}

	public boolean isReady() {
		return (this.dataSource.isValid() && this.ready);
	}

	TableRecord	selected	= new TableRecord();
	TableRecord	mainRecord	= new TableRecord();
	TableRecord	altRecord	= new TableRecord();

	double mainDist;
	double altDist;
	double curY;
	double mainOffset;
	double altOffset;
	double curX;
	double mainX;
	double altX;
	double lastX;
	double altY;
	double lastDistance;

	byte altFound;
	byte mainFound;
	private int	heading;

	int	flags;
	int	level;
	int	offset;

	int	startLevel	= 0;
	int	startOffset	= 0;
	
	int	variantType;
	int	variantIndex;
	int	station;
	
	int[]	pairBuffer	= new int[2];
	private final Site site;

	/**
	 * Without useFixed, each call resets the band and picks the tracked station: a given station
	 * id gets limits 1000/1, so its main candidate is kept whenever one is found, and no id means
	 * station 0 with limits 20/15. With useFixed, the station set by updateCurrent in the previous
	 * call is tracked.
	 */
	public RouteConversion convert(double lat, double lon, Integer fixedStationId) {
		if (!this.records.isEmpty() && this.segmentCount > 0) {
			if (!this.useFixed) {
				this.segmentIndex = 0;

				if (fixedStationId != null) {
					this.station = fixedStationId;
					this.maxDelta = 1000;
					this.maxDeltaAlt = 1;
				} else {
					this.station = 0;
					this.maxDelta = 20;
					this.maxDeltaAlt = 15;
				}
			}

			// Clearing the flag means only a candidate copied during this call produces a result;
			// otherwise null is returned.
			this.selected.setCopyFlag(false);
			
			
			// Truncates the coordinates to 1e-5 degree units.
			searchSegments((int)(lat * 100000.0D), (int)(lon * 100000.0D));
			selectCandidate();
			updateCurrent();

			if (this.selected.isCopyFlag()) {
				RouteConversion result = new RouteConversion(RouteConversion.ConversionState.CONVERSION_OK);

				result.pkKilometer = this.level;
				result.pkMeter = this.offset;
				result.code = (short)this.station;

				String name = "";

				// sens is -1 and the name is empty when the station has no entry in stationInfos.
				if (stationInfos.containsKey(this.station)) {
					result.sens = (short)this.stationInfos.get(this.station).getSens();
					name = this.stationInfos.get(this.station).getName();
				} else {
					result.sens = -1;
				}

				result.name = name;
				result.ec = this.curY;
				result.chaussee = this.variantType;
				result.voie = this.variantIndex;
				result.capVector	= this.heading;
				result.routeIndex = this.searching;
				result.shiftA	= this.selected.flagsX;
				result.shiftB	= this.selected.flagsY;
				result.sequence = this.startLevel;
				result.tolerance = this.startOffset;
				return result;
			}
		}	
		return null;
	}

	private int maxDelta = 20;
	private int maxDeltaAlt = 15;

	/**
	 * The offset is the record's time times 10 plus the along distance. With variant bit 0x400, a
	 * distance beyond the scaled tolerance moves to the next level: time 50, curX 120.4 and lastX
	 * 111.1 give level+1 and offset 9, while without the bit the offset is 500 + 120 = 620. The
	 * first result found is kept once as startLevel and startOffset.
	 */
	private void updateCurrent() {
		if (this.searching == 0) {
			this.station = this.selected.station;

			if ((this.selected.variant & 0x400) != 0) {
				if (this.curX < this.lastX) {
					this.level = this.selected.level;
					this.offset = this.selected.time * 10 + (int)Math.floor(this.curX);
				} else {
					this.level = this.selected.level + 1;
					this.offset = (int)Math.floor(this.curX - this.lastX);
				}
			} else {
				this.level = this.selected.level;
				this.offset = this.selected.time * 10 + (int)Math.floor(this.curX);
			}

			if (this.startLevel == 0 && this.startOffset == 0) {
				this.startLevel = this.level;
				this.startOffset = this.offset;
			}

		} else {
			// No candidate clears station, so the next tracked call starts again with station 0.
			this.level = this.offset = this.station = 0;
		}
	}

	/**
	 * Unpacks bit fields spread across the shorts, assuming each short holds a value from 0 to
	 * 255: 21 bits each for x and y, 10 bits for most other fields, 9 bits for time and 11 bits
	 * for variant.
	 */
	private void decodeRecord(int index, TableRecord record) {
		short[] raw = this.records.get(index);

		record.x = (raw[0] << 13) + (raw[1] << 5) + (raw[2] >> 3);
		record.y = ((raw[2] & 0x7) << 18) + (raw[3] << 10) + (raw[4] << 2) + (raw[5] >> 6);
		record.station = ((raw[5] & 0x3F) << 4) + (raw[6] >> 4);
		record.flagsX = ((raw[6] & 0xF) << 6) + (raw[7] >> 2);
		record.flagsY = ((raw[7] & 0x3) << 8) + (raw[8] & 0xFF);
		record.tolerance = (raw[9] << 2) + (raw[10] >> 6);
		record.level = ((raw[10] & 0x3F) << 4) + (raw[11] >> 4);
		record.time = ((raw[11] & 0xF) << 5) + (raw[12] >> 3);
		record.variant = ((raw[12] & 0x7) << 8) + (raw[13]);
	}
	
	/**
	 * Looks up the station and the level offset[0], then walks the time-descending set and stops
	 * at the first record starting at or before offset[1]; if none does, the smallest-time record
	 * is used. Returns an empty PathResult when the station or level is unknown.
	 */
	public	PathResult	locate( int pk, int[] offset, int shoulder) {
		PathResult	 source	= null;
		if ( index.containsKey( pk)) {
			Map<Integer, Set<TableRecord>> routeMap = index.get(pk);
			if ( routeMap.containsKey(offset[0])) {
				Set<TableRecord> records = routeMap.get(offset[0]);
				TableRecord record	= null;
				for (Iterator<TableRecord> localIterator = records.iterator(); localIterator.hasNext();) 
				{
					record = localIterator.next();
					int startOffset	= 10*record.time;
					if (offset[1] >= startOffset) break; 
				}	
				if ( record != null) {
					
					int		flagsX	= record.flagsX;
					// Values above 512 carry the direction bit and become negative: 532 gives
					// (-532) % 512 = -20.
					double	overflowX	= (double)flagsX /512D;
					if ( overflowX > 1D) {
						flagsX	= - record.flagsX % 512;
					}
					
					int		flagsY	= record.flagsY;
					double	overflowY	= (double)flagsY /512D;
					if ( overflowY > 1D) {
						flagsY	= - record.flagsY % 512;
					}
					
					
					// Converts origin-relative units back to degrees.
					double	startX	= ( record.x + latOffset)/100000D;
					double	startY	= ( record.y + lonOffset)/100000D;
					
					double	endX	= startX + (double) flagsX/100000D;
					double	endY	= startY + (double) flagsY/100000D;
					
					double	seglen	= 1.111D*record.tolerance;
					
					double	distanceX	= (double)(offset[1] - 10*record.time);
					
					// Fraction along the segment: offset[1] = 530, time 50 and tolerance 100 give
					// 30 / 111.1, about 0.27.
					double	p	= distanceX/seglen;
					
					double	midX	= startX + (double) flagsX/100000D*p;
					double	midY	= startY + (double) flagsY/100000D*p;
					// A non-zero shoulder moves the point sideways, with its sign choosing the
					// side.
					if ( shoulder != 0) {
						double[] sideNearer	= projectOntoLine( midX, midY, shoulder, startX, startY, endX, endY);
						if ( sideNearer != null) {
							midX	= sideNearer[0];
							midY	= sideNearer[1];
						}
					}
					source	= new PathResult( midX, midY, true);
					
					source.setSegment( startX,startY, endX, endY, flagsX, flagsY, seglen);
				}
			}		
		}
		return ( source == null) ? new PathResult(): source;
	}

}
