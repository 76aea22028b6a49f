/*
 * Splits serial input into frames that end at the '>' prompt. When the timer fires, it emits
 * whatever is buffered with a time-out status.
 */
package obd;

import app.cache2.ResultStatusCodec;
import app.serial.SerialReader;

public class ElmResponseReader extends SerialReader {

    @Override
    protected void onStart() {
        startTimeout(500);
    }

    @Override
    protected void onByte(int c) {
        buffer[count++] = (byte) c;

        // A lone leading '>' stays buffered instead of forming a frame.
        if (count > 1 && buffer[count - 1] == '>') {
            emitFrame(0, count, ResultStatusCodec.ResultStatus.ok);
            count = 0;
        }
    }

    @Override
    protected void onTimeout() {
        emitFrame(0, count, ResultStatusCodec.ResultStatus.timeOut);
        count = 0;
    }
}
