/*
 * Holds one list entry: a type and a millisecond time fixed at construction, plus a date and a
 * value that can be replaced later.
 */
package app.zennodor;

import java.util.Date;

public class Measurement
{
	public Measurement(long time, int type) {
		this.type = type;
		this.timeMillis = time;
	}
	
	private final int type;
	
	private final long timeMillis;
	
	/**
	 * The date starts null until setDate is called; the value starts at 0.
	 */
	private Date date;
	
	private double value;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public int getType() {
		return type;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
