/*
 * Keeps an in-memory log shared through getInstance. Each message is stored in its category's own
 * list and, if the category is visible or unknown, in a combined newest-first list capped at 60
 * entries. Categories form a fixed table keyed by id, each with a name and a row colour; their
 * visibility is read from and written to ConfigStore as a list of hidden ids. When visibility
 * changes, or Config calls onVisible, the combined list is rebuilt from the visible categories.
 * Listeners are told after each logged message, and readers get a copy of the combined list.
 */
package app.activity;

import android.graphics.Color;

import app.cache2.Config;
import app.callback.LifecycleListener;
import app.config3.ConfigStore;
import app.text.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LogManager {
	/**
	 * Cap for both the combined list and each category's own list.
	 */
	private final int maxEntries = 60;
	private final List<LogEntry> entries = new LinkedList<>();
	/**
	 * Ids seen in logged messages, whether or not they are in the category table;
	 * iterateCategoryIds and getCategoryCount report this set, not the table.
	 */
	private final Set<Integer> knownCategoryIds = new HashSet<>();
	/**
	 * A TreeMap keeps categories in ascending id order, which fixes the order of getCategoryNames
	 * and getVisibility.
	 */
	private final Map<Integer, Category> categories = new TreeMap<>();
	private final List<LogListener> listeners = new ArrayList<>();

	private static final LogManager instance = new LogManager();
	/**
	 * Uses the same entries lock that callers of rebuildEntries hold, so adding an entry and
	 * rebuilding the list never interleave.
	 */
	private void addEntry(Date d, String msg, int categoryId)
	{
		synchronized (entries) {

			if(!knownCategoryIds.contains(categoryId)){
				knownCategoryIds.add(categoryId);
			}
			LogEntry newEntry = new LogEntry(d, msg, categoryId);
			// The category keeps each of its own entries even while hidden, so a rebuild can show
			// them again. Entries with an id outside the table are kept only in the combined list
			// and are dropped by the next rebuild.
			if(categories.containsKey(categoryId)){
				final Category category = categories.get(categoryId);
				category.addEntry(newEntry);
			}
			if(!categories.containsKey(categoryId) || categories.get(categoryId).isVisible()) {
				// The newest entry goes at the head; once the list passes 60 entries, the oldest
				// one at the tail is removed.
				entries.add(0, newEntry);
				if (entries.size() > maxEntries) {
					entries.remove(entries.size() - 1);
				}
			}
		}
	}
	/**
	 * The caller must hold the entries lock. Merges the entries of all visible categories, sorts
	 * them newest first with LogEntry.compareTo and keeps the first 60. For example, two visible
	 * categories with 50 entries each give 100 sorted entries, of which the newest 60 are kept.
	 */
	private void rebuildEntries(){
		List<LogEntry> rebuiltEntries = new LinkedList<>();
		for(Category category: categories.values()) {
			if (category.isVisible()) {
				rebuiltEntries.addAll(category.getEntries());
			}
		}
		Collections.sort(rebuiltEntries);

		entries.clear();
		entries.addAll(rebuiltEntries.subList(0, Math.min(rebuiltEntries.size(), maxEntries)));
	}
	
	public LogManager(){
		// Each time Config calls onVisible, visibility is reloaded and the list rebuilt, under the
		// same lock that addEntry uses.
		Config.registerListener(new LifecycleListener() {
			@Override
			public void onVisible() {
				synchronized (entries) {
					loadVisibility();
					rebuildEntries();
				}
			}
			@Override
			public void onLoaded() {
			}
		});
		// Category table; id 5 starts hidden and all others start visible, until stored or changed
		// visibility settings say otherwise.
		categories.put(0, new Category(0, "Général", 0x00ffffff));
		categories.put(1, new Category(1, "Ip", Color.rgb(255, 128, 255)));
		categories.put(2, new Category(2, "GPS", Color.rgb(183, 255, 183)));
		categories.put(3, new Category(3, "NMEA", Color.rgb(255, 255, 125)));
		categories.put(4, new Category(4, "Incident", Color.rgb(255, 255, 125)));
		categories.put(5, new Category(5, "Torlania", Color.rgb(255, 255, 125), false));
		categories.put(6, new Category(6, "Maj", Color.rgb(128, 0, 255)));
		categories.put(7, new Category(7, "BdD", Color.rgb(255, 128, 64)));
		categories.put(8, new Category(8, "Obd", Color.rgb(0, 140, 0)));
		categories.put(9, new Category(9, "FileTransfert", Color.rgb(146, 146, 201)));
		categories.put(10, new Category(10, "Athena", Color.rgb(128, 128, 255)));
		categories.put(11, new Category(11, "Tetra", Color.rgb(128, 255, 125)));
		categories.put(12, new Category(12, "SuiviGeoloc", Color.rgb(189, 251, 60)));
		categories.put(13, new Category(13, "Jalnevia", Color.rgb(32, 143, 255)));
		categories.put(14, new Category(14, "Automates", Color.rgb(201, 73, 67)));
		categories.put(15, new Category(15, "Appels", Color.rgb(245, 173, 22)));
		categories.put(16, new Category(16, "Video", Color.rgb(190, 124, 124)));
		categories.put(17, new Category(17, "Cartographie", Color.rgb(121, 85, 72)));
		categories.put(18, new Category(18, "Supervision", Color.rgb(78, 116, 58)));
		categories.put(19, new Category(19, "BouclesCpt", 0x00cccccc));
		categories.put(20, new Category(20, "MainCourante", 0x00cccccc));
		categories.put(21, new Category(21, "Kap4", Color.rgb(128, 255, 125)));
		categories.put(22, new Category(22, "SrvKap4", Color.rgb(128, 128, 255)));
		categories.put(23, new Category(23, "DialogAccessoire", Color.rgb(85, 85, 72)));
		categories.put(24, new Category(24, "Temperature", Color.rgb(128, 128, 64)));
		categories.put(25, new Category(25, "RegistrePatrouille", 0x00cccccc));
		categories.put(26, new Category(26, "Commande Panneau", Color.rgb(100, 100, 255)));
		categories.put(27, new Category(27, "Fonctions Radio secondaire", Color.rgb(160, 124, 124)));
		categories.put(28, new Category(28, "Dialogue Radio2", Color.rgb(0, 90, 0)));
		categories.put(29, new Category(29, "Mobilite", Color.rgb(102, 102, 255)));
		categories.put(30, new Category(30, "Prise service", Color.rgb(0, 102, 102)));
		categories.put(31, new Category(31, "Data", Color.rgb(204, 255, 204)));
	}
	private class Category{
		private final int id;
		private final String name;
		private final int color;
		private final List<LogEntry> entries = new LinkedList<>();
		private boolean visible = true;
		public Category(int id, String name, int color){
			this.id = id;
			this.name = name;
			this.color = color;
		}
		public Category(int id, String name, int color, boolean visible){
			this.id = id;
			this.name = name;
			this.color = color;
			this.visible = visible;
		}
		/**
		 * Same newest-first order and 60-entry cap as the combined list, using the outer class's
		 * maxEntries.
		 */
		public void addEntry(LogEntry entry){
			entries.add(0, entry);
			if(entries.size() > maxEntries){
				entries.remove(entries.size() - 1);
			}
		}
		public int getColor(){
			return color;
		}
		public String getName(){
			return name;
		}
		public List<LogEntry> getEntries(){
			return entries;
		}
		public boolean isVisible(){
			return visible;
		}
		public void setVisible(boolean visible){
			this.visible = visible;
		}
	}
	
	public static LogManager getInstance() {
		return instance;
	}
	
	/**
	 * Only hides categories: ids not in the stored list keep their current visibility. For "3,7,"
	 * the split gives "3" and "7", because String.split drops the trailing empty part, and
	 * categories 3 and 7 are hidden. A value parsed to a negative number, or an id missing from
	 * the table, is skipped.
	 */
	private void loadVisibility(){
		// stored as a comma-separated list of hidden category ids
		final String visibilityStatus = ConfigStore.getString("log_conf_visibility", "");
		if(!visibilityStatus.isEmpty()){
			final String[] hiddenCategories = visibilityStatus.split(",");
			for(String idString: hiddenCategories){
				int categoryId = CommonUtils.parseIntOrDefault(idString, -1);
				if(categoryId > -1 && categories.containsKey(categoryId)){
					categories.get(categoryId).setVisible(false);
				}
			}
		}
	}

	public void addListener(LogListener listener){
		synchronized (this) {
			if(!listeners.contains(listener)){
				listeners.add(listener);
			}
		}
	}
	/**
	 * Synchronized on the instance, so messages from several threads are added and announced one
	 * at a time. Listeners run on the logging thread after the entry is stored.
	 */
	public synchronized void log(String msg, int id){
		Date d = new Date();
		addEntry(d, msg, id);
		if(listeners != null){
			for(LogListener listener: listeners){
				listener.onLogChanged();
			}
		}
	}
	public synchronized int getColor(int categoryId){
		// Ids outside the table get the same colour value as category 0.
		return categories.containsKey(categoryId) ? categories.get(categoryId).getColor() : 0x00ffffff;
	}

	/**
	 * Fills the caller's map with every table id, in ascending order, mapped to its current
	 * visibility.
	 */
	public void getVisibility(Map<Integer, Boolean> visibilityMap){
		for(Map.Entry<Integer, Category> entry: categories.entrySet()){
			visibilityMap.put(entry.getKey(), entry.getValue().isVisible());
		}
	}

	public Iterator<Integer> iterateCategoryIds(){
		return knownCategoryIds.iterator();
	}

	public int getCategoryCount(){
		return knownCategoryIds.size();
	}

	public synchronized String getCategoryName(int categoryId){
		// Unknown ids fall back to the id written as text; for example, 42 gives "42".
		return categories.containsKey(categoryId) ? categories.get(categoryId).getName() : "" + categoryId;
	}

	public synchronized String[] getCategoryNames(){
		// The table ids run from 0 to 31 without gaps, so index i of the result is the name of
		// category i.
		String[] names = new String[categories.size()];
		int i = 0;
		for(Category category: categories.values()){
			names[i] = category.getName();
			i++;
		}
		return names;
	}

	public List<LogEntry> getEntries(){
		synchronized (entries){
			// The copy is taken under the lock so callers can iterate over it while new messages
			// are logged.
			return new LinkedList<>(entries);
		}
	}

	public void removeListener(LogListener listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Every key must be an id in the category table. Hidden ids are written as a comma-terminated
	 * list, for example {3=false, 7=false, 4=true} can give "3,7,", which is the format
	 * loadVisibility reads back. The combined list is then rebuilt.
	 */
	public void setVisibility(Map<Integer, Boolean> visibilityMap){
		synchronized (entries) {
			String visibilityStatus = "";
			for (Map.Entry<Integer, Boolean> entry : visibilityMap.entrySet()) {
				categories.get(entry.getKey()).setVisible(entry.getValue());
				if (!entry.getValue()) {
					visibilityStatus += entry.getKey() + ",";
				}
			}
			ConfigStore.setValueSilently("log_conf_visibility", visibilityStatus);
			rebuildEntries();
		}
	}
}
