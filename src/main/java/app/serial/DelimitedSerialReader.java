/*
 * Frames bytes between a configurable start byte and end byte. A fresh start byte always restarts
 * the frame, first emitting any unfinished one as notEndOfTrame.
 */
package app.serial;

import app.cache2.ResultStatusCodec.ResultStatus;

public abstract class DelimitedSerialReader extends SerialReader {

	/**
	 * Both delimiters default to 0 until their setters run; since the start check comes first, a 0
	 * byte then counts as a start byte.
	 */
	private int startByte;
	private int endByte;

	protected void onByte(int b) {
		if (b == startByte) {
			if (count > 0) {
				emitFrame(0, count, ResultStatus.notEndOfTrame);
			}
			buffer[0] = b;
			count = 1;
		} else {
			buffer[count++] = b;
			if (b == endByte) {
				emitFrame(0, count, ResultStatus.ok);
				count = 0;
			}
		}
	}

	protected void onTimeout() {
		emitFrame(0, count, ResultStatus.timeOut);
		count = 0;
	}

	public void setStartByte(int startByte) {
		this.startByte = startByte;
	}

	public void setEndByte(int endByte) {
		this.endByte = endByte;
	}
}
