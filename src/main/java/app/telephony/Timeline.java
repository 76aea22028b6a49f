/*
 * Collects timestamps under a label and re-sorts them on every add, so the last element is the
 * latest. Timelines are ordered by that latest stamp, which means compareTo needs at least one
 * stamp on both sides.
 */
package app.telephony;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Timeline implements Comparable<Timeline>{
	private List<Long> stamps = new ArrayList<Long>();
	private String label;
	
	public Timeline(String label){
		this.label = label;
	}
	
	private long lastValue(){
		return stamps.get(stamps.size()-1);
	}
	
	public void add(long value) {
		stamps.add(value);
		Collections.sort(stamps);
	}

	@Override
	public int compareTo(Timeline o) {
		return Long.valueOf(lastValue()).compareTo(o.lastValue());
	}
	
	public String getLabel() {
		return label;
	}
	
	public int size() {
		return this.stamps.size();
	}

}
