/*
 * Wraps one integer fixed at construction, returns it as the key and prints it in toString.
 */
package app.tags;

import app.callback.Keyed;

public class SimpleTag implements Keyed {
	private final int idTag;

	public SimpleTag(int idTag) {
		this.idTag = idTag;
	}

	@Override
	public int getKey() {
		return this.idTag;
	}

	@Override
	public String toString() {
		return "SimpleTag{" + "idTag=" + idTag + '}';
	}

}
