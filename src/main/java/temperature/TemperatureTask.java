/*
 * Serial line reader for the temperature link that starts a 250 ms timeout when it starts.
 */
package temperature;

import app.serial.CrLfSerialReader;

public class TemperatureTask extends CrLfSerialReader {

	@Override
	protected void onStart() {
		startTimeout(250);
	}
}
