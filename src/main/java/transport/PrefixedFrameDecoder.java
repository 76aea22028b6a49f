/*
 * Reads length-prefixed TCP frames. The first two bytes give, big-endian, how many bytes follow,
 * and those bytes are emitted as one frame without the prefix.
 */
package transport;

import app.cache2.ResultStatusCodec;
import app.serial.TcpReader;
import app.text.CommonUtils;

public class PrefixedFrameDecoder extends TcpReader {
  
  public PrefixedFrameDecoder() {
  }

  int expectedLength = 0;

  @Override
  protected void onStart() {
    setSocketTimeout(0);
  }

  @Override
  protected void onByte(int nb) {
    buffer[count++] = (byte) nb;

    if (count > 1 && expectedLength == 0) {
      // Prefix bytes 0x40 0x05 give 16 389. The buffer grows if it is too small, and count resets
      // so the payload is stored from index 0.
      expectedLength = CommonUtils.toUnsignedInt(buffer[0]) * 256 + CommonUtils.toUnsignedInt(buffer[1]);

      if (buffer.length < expectedLength) {
        // le tableau est rallongé
        buffer = new byte[expectedLength];
      }
      count = 0;
    } else if (expectedLength > 0 && count == expectedLength) {
      int frameLength = count;
      // reset pour recevoir une nouvelle trame
      count = 0;
      expectedLength = 0;

      emitFrame(0, frameLength, ResultStatusCodec.ResultStatus.ok);
    }
  }

  @Override
  protected void onTimeout() {
    // On timeout the partial frame is emitted with timeOut status and the state resets.
    emitFrame(0, count, ResultStatusCodec.ResultStatus.timeOut);
    // reset pour recevoir une nouvelle trame
    count = 0;
    expectedLength = 0;
  }
}
