/*
 * Reads values of chosen bit widths, most significant bit first, from a short array treated as one
 * 8-bit byte per element, advancing a shared bit position. readShorts first rounds that position
 * up to a byte boundary, skipping any unread bits of a partial byte.
 */
package app.text;

import java.util.Arrays;

/**
 * Helper class for reading arbitrary sets of bits from a buffer of shorts
 */
public class BitReader {

    private short[] buffer;
    private int bitPos;

    public BitReader(short[] buffer) {
        this.buffer = buffer;
        bitPos = 0;
    }

    private int bitAt(int byteIndex, int bitOffset) {
        // Masking keeps the selected bit and the shift moves it to bit 0; offset 0 uses mask 0x80
        // shifted right by 7.
        return (buffer[byteIndex] & bitMask(bitOffset)) >> (7-bitOffset);
    }

    private int bitMask(int lenMinOffset) {
        if (lenMinOffset < 8) {
            return (short) ( 1 << (7-lenMinOffset) );
        }

        return 0;
    }

    public int readBits(int bitCount) {
        int result = 0, byteIndex = bitPos / 8, bitOffset = bitPos % 8;

        if (bitPos + bitCount > buffer.length * 8)
            throw new java.security.InvalidParameterException();

        for (int i = bitCount; i>0; i--) {
            // Earlier bits land higher: reading bits 1,0,1 yields 5.
            result |= (bitAt(byteIndex, bitOffset) & 1) << (i-1);
            bitPos +=1;
            byteIndex = bitPos /8;
            bitOffset = bitPos %8;
        }

        return result;
    }

    public short[] readShorts(int length) {
        short[] result;
        int byteIndex = bitPos /8 + (bitPos%8!=0 ? 1 : 0);
        int byteIndexEnd = byteIndex + length;
        if (byteIndexEnd > buffer.length)
            throw new java.security.InvalidParameterException();

        result = Arrays.copyOfRange(buffer, byteIndex, byteIndexEnd);
        bitPos = byteIndexEnd * 8;
        return result;
    }

    public boolean canRead(int bytesCount) {
        return bitPos + bytesCount <= buffer.length*8;
    }
}
