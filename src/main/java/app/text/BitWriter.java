/*
 * Builds a short array bit by bit, one 8-bit byte per element, most significant bit first, in the
 * layout BitReader reads. writeBits and writeShorts advance one bit position, ensureCapacity grows
 * the buffer on demand, and toShortArray returns a copy trimmed to the bytes reached.
 */
package app.text;

import java.util.Arrays;

/**
 * Helper class for writing arbitrary sets of bits into a buffer of shorts.
 */
public class BitWriter {
    private short[] buffer;
    private int bitPos;

    public BitWriter(int lengthInBytes) {
        // A non-positive argument becomes 1, giving at least one element.
        int bits = lengthInBytes > 0 ? lengthInBytes : 1;
        int bytes = bytesForBits(bits);
        buffer = new short[bytes];
        bitPos = 0;
    }

    /** Ensures the buffer can hold at least {@code requiredBits} bits. Existing data is preserved */
    private void ensureCapacity(int requiredBits) {
        // Grows to exactly the needed element count, copying old elements; new elements start at
        // zero.
        int currentBytes = bytesForBits(requiredBits);
        if (currentBytes > buffer.length) {
            short[] newBuffer = new short[currentBytes];
            for (int i = 0; i < buffer.length; i++)
                newBuffer[i] = buffer[i];

            buffer = newBuffer;
        }
    }

    private int bitMask(int lenMinOffset) {
        if (lenMinOffset < 8) {
            return (short) ( 1 << (7-lenMinOffset) );
        }

        return 0;
    }

    private void setBit(int byteIndex, int bitOffset, boolean value) {
        // Bits are only ever set, never cleared, so writes depend on fresh elements being zero.
        if (value && bitOffset < 8) {
            buffer[byteIndex] |= bitMask(bitOffset);
        }
    }

    protected final int bytesForBits(int bits) {
        // Ceiling division: 9 bits need 2 elements.
        return bits/8 + (bits%8!=0?1:0);
    }

    public short[] toShortArray() {
        short[] result;
        int bytes = bytesForBits(bitPos);
        result = Arrays.copyOf(buffer, bytes);
        return result;
    }

    public void writeBits(int bitCount, int bitsData) {
        if (bitCount >0 && bitCount <=32) {
            int byteIndex = bitPos / 8;
            int bitOffset = bitPos % 8;
            ensureCapacity(bitPos + bitCount);
            for (int i = bitCount; i>0; i--) {
                // Takes the low bitCount bits of bitsData, highest first: writeBits(3, 5) writes
                // 1,0,1.
                boolean bitValue = (bitsData >> (i-1) & 1) == 1;
                setBit(byteIndex, bitOffset, bitValue);
                bitPos +=1;
                byteIndex = bitPos / 8;
                bitOffset = bitPos % 8;
            }
        } else throw new java.security.InvalidParameterException();
    }

    public void writeShorts(short[] data) {
        // Rounds up to the next byte boundary, then stores each short whole, unmasked.
        int byteIndex = bitPos/8 + (bitPos%8!=0? 1 : 0);
        ensureCapacity(byteIndex * 8 + data.length * 8);
        for (int i=0; i<data.length; ++i, ++byteIndex) {
            buffer[byteIndex] = data[i];
        }

        bitPos = byteIndex * 8;
    }
}
