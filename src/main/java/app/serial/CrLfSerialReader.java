/*
 * Splits incoming bytes into frames that end with a carriage return followed by a line feed, and
 * flushes any partial frame as timeOut when the reader signals silence.
 */
package app.serial;

import app.cache2.ResultStatusCodec.ResultStatus;

public abstract class CrLfSerialReader extends SerialReader {

	protected void onByte(int b) {
		int tmp = count++;
		buffer[tmp] = b;
		if (count > 2 && buffer[count - 2] == 13 && buffer[count - 1] == 10) {
			emitFrame(0, count ,ResultStatus.ok);
			count = 0;
		}
	}

	protected void onTimeout() {
		emitFrame(0, count ,ResultStatus.timeOut);
		count = 0;
	}
	
}
