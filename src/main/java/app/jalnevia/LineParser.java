/*
 * Splits a serial byte stream into lines ending in CR LF, emitting each with ok status. When the
 * timeout armed at start fires, whatever bytes have accumulated are emitted with timeOut status.
 */
package app.jalnevia;

import app.cache2.ResultStatusCodec.ResultStatus;
import app.serial.SerialReader;

public class LineParser extends SerialReader {

    @Override
    protected void onStart() {
        startTimeout(150);
    }

    @Override
    protected void onByte(int b) {
        if (count >= buffer.length) {
            // ligne trop longue sans CR LF : on l'abandonne
            count = 0;
        }
        buffer[count++] = (byte) b;
        // trame terminée par CR LF
        if (count > 1 &&
                buffer[count - 2] == '\r' &&
                buffer[count - 1] == '\n') {
            // The emitted frame includes the trailing CR LF bytes.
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
