/*
 * Holds one timestamped log message with its category id; text longer than 1000 characters is cut
 * to 1000 and followed by " ...". compareTo orders entries newest first, which LogManager relies
 * on when sorting. toDisplayString puts the day/month/year time before the text.
 */
package app.activity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry implements Cloneable, Comparable<LogEntry> {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private Date date;
	private String text;
	private int categoryId;
	public LogEntry(Date date, String text, int categoryId){
		if(text.length() > 1000){
			this.text = text.substring(0, 1000) + " ...";
		}
		else{
			this.text = text;
		}
		this.date = date;
		this.categoryId = categoryId;
	}
	
	@Override
	public LogEntry clone(){
		LogEntry clone = null;
		try {
			clone = (LogEntry)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return clone;
	}
	
	@Override
	public int compareTo(LogEntry entry){
		// The argument is compared against this, which reverses the natural date order: an entry
		// dated later sorts before an earlier one.
		return entry.date.compareTo(date);
	}

	public int getCategoryId(){
		return categoryId;
	}

	public String toDisplayString(){
		return dateFormat.format(date) + "  " + text;
	}
}
