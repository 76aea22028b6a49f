package app.bluetooth;

import app.cache2.ResultStatusCodec;
import app.serial.TcpReader;

/**
 * A frame is what arrives before a 200 ms read gap, or a full buffer.
 */
public class FrameReader extends TcpReader {

	@Override
	protected void onStart() {
		// set a short timeout on socket.read in order to detect end of frame 
		setSocketTimeout(200);
	}

	@Override
	protected void onByte(int b) {
		// A long stream is split into buffer-sized frames.
		if (this.count >= this.buffer.length) {
			// buffer full, hand over what was received so far
			emitFrame(0,this.count,ResultStatusCodec.ResultStatus.ok);
			this.count=0;
		}
		this.buffer[this.count++] = (byte) b;
	}

	@Override
	protected void onTimeout() {
		// no more data, frame ready
		emitFrame(0,this.count,ResultStatusCodec.ResultStatus.ok);
		this.count=0;
	}
}
