/*
 * Splits incoming serial bytes into frames ending with CRLF or the "> " prompt. A full buffer is
 * flushed as ok, and leftover bytes are flushed on timeout.
 */
package app.modem.protocol;

import app.cache2.ResultStatusCodec.ResultStatus;
import app.serial.SerialReader;

public class ReplyBuffer extends SerialReader {

    @Override
	protected void onStart() {
        startTimeout(100);
	}

    @Override
	protected void onByte(int c) {
        if (count >= buffer.length) {
            emitFrame(0, count, ResultStatus.ok);
            count = 0;
        }
        buffer[count++] = (byte) c;
        // The count > 2 test keeps a bare leading CRLF in the frame, so "\r\nOK\r\n" is emitted
        // whole.
        if (count > 2 && buffer[count - 2] == '\r' && buffer[count - 1] == '\n' ||
            count > 2 && buffer[count - 2] == '>' && buffer[count - 1] == ' ') {
            emitFrame(0, count, ResultStatus.ok);
            count = 0;
        }
	}

    @Override
	protected void onTimeout() {
        emitFrame(0, count, ResultStatus.timeOut);
        count = 0;
    }
}
