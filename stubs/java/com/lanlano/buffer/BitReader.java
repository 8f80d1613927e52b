// Stands in for the media engine's ParsableBitArray: a byte array read bit by bit, most
// significant bit first.
package com.lanlano.buffer;

public final class BitReader {
    public byte[] data;
    private int byteLimit;
    private int position;

    public BitReader(byte[] data, int limit) {
        reset(data, limit);
    }

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.byteLimit = limit;
        this.position = 0;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        Initializer.checkState(position >= 0 && position <= byteLimit * 8);
        this.position = position;
    }

    public int bitsLeft() {
        return byteLimit * 8 - position;
    }

    public void skipBits(int count) {
        setPosition(position + count);
    }

    public boolean readBit() {
        Initializer.checkState(position < byteLimit * 8);
        boolean bit = (data[position >> 3] & (0x80 >> (position & 7))) != 0;
        position++;
        return bit;
    }

    /** Up to 32 bits as an int. */
    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 1) | (readBit() ? 1 : 0);
        }
        return value;
    }

    /**
     * Copies count bits to the start of buffer, left-aligned; the low bits of a partial last byte
     * keep their value. Whole bytes are read before being written, so buffer may be data itself
     * when the reading position is ahead of the start.
     */
    public void readBitsToArray(byte[] buffer, int count) {
        int whole = count >> 3;
        for (int i = 0; i < whole; i++) {
            buffer[i] = (byte) readBits(8);
        }
        int rest = count & 7;
        if (rest != 0) {
            int bits = readBits(rest) << (8 - rest);
            buffer[whole] = (byte) ((buffer[whole] & (0xFF >> rest)) | bits);
        }
    }
}
