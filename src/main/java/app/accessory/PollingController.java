/*
 * Serial reader subclass whose only behaviour is calling startTimeout(500) when started.
 */
package app.accessory;

import app.serial.CrLfSerialReader;

public class PollingController extends CrLfSerialReader {
	
	@Override
	protected void onStart() {
		startTimeout(500);
	}
	
}
