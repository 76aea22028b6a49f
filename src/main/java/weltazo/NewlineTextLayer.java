package weltazo;

import app.serial.DelimitedSerialReader;

/**
 * Only sets the frame delimiters used by DelimitedSerialReader.
 */
public class NewlineTextLayer extends DelimitedSerialReader {
    // Frames start with byte 36 ('$') and end with a newline.
    @Override
    protected void onStart() {
        setStartByte(36);
        setEndByte("\n".charAt(0));
    }
}
