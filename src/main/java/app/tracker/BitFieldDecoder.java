/*
 * Decodes a hex string into fixed-width header fields and a payload, and exposes the payload as
 * hex or as text. The constructor reads every field in one pass through a BitReader, so the order
 * of the readBits calls defines the layout.
 */
package app.tracker;

import app.text.BitReader;
import app.text.CommonUtils;

public class BitFieldDecoder {

    private final int headerType;
    private final int version;
    private final int flags;
    private final int channel;
    private final int codec;
    private final int length;
    private final boolean isLong;
    private final int sequence; // 7bits
    private final int[] subFields = new int[4];

    private final short[] payload;

    public
    BitFieldDecoder(String bitfield) {

        BitReader bitReader = new BitReader(CommonUtils.hexToShorts(bitfield));

        // The widths add up to 56 bits: 32 through sequence, then 4 skipped bits and sub-fields of
        // 4, 5, 5 and 6 bits.
        headerType = bitReader.readBits(8);
        version = bitReader.readBits(4);
        flags = bitReader.readBits(2);
        codec = bitReader.readBits(1);
        channel = bitReader.readBits(1);
        length = bitReader.readBits(8);
        isLong = bitReader.readBits(1) == 1;
        sequence = bitReader.readBits(7);
        bitReader.readBits(4);
        subFields[0] = bitReader.readBits(4);
        subFields[1] = bitReader.readBits(5);
        subFields[2] = bitReader.readBits(5);
        subFields[3]= bitReader.readBits(6);

        // le payload suit l'en-tête, plus long quand isLong
        if(isLong){
            // At four bits per hex digit, 14 digits skip all 56 header bits and 8 digits skip the
            // first 32. A shorter string makes substring throw.
            payload = CommonUtils.hexToShorts(bitfield.substring(14));
        } else {
            payload = CommonUtils.hexToShorts(bitfield.substring(8));
        }
    }

    public String getDecodedText(){
        return CommonUtils.shortsToHex(payload);
    }

    public short[] getPayload() {
        return payload;
    }

    public String getAsciiText(){
        return CommonUtils.shortsToString(payload);
    }
}
