/*
 * Implements the object listener interface with nothing but an empty constructor.
 */
package app.tags;

import app.callback.ObjectListener;

public class NullTag implements ObjectListener {

	public NullTag() {
	}

}
