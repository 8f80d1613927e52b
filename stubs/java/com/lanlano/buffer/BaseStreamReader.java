// Stands in for the media engine's Ogg StreamReader base: a codec's reader of Ogg packets, which
// first reads header packets into SetupData, then payload packets.
package com.lanlano.buffer;

public abstract class BaseStreamReader {
    public static final int STATE_READ_HEADERS = 0;
    public static final int STATE_READ_PAYLOAD = 2;
    public SetupData setupData = new SetupData();
    public int state;
    public long currentGranule;
    public long targetGranule = -1;

    /** Samples in the payload packet, or -1 when it is not one. */
    public abstract long peekTimestamp(ByteReader packet);

    /** Reads one header packet; false once the headers are over. */
    public abstract boolean readHeaders(ByteReader packet, long position, SetupData setupData);

    /** With headerData, starts again from the headers; otherwise goes on with payload. */
    public void reset(boolean headerData) {
        if (headerData) {
            setupData = new SetupData();
            state = STATE_READ_HEADERS;
        } else {
            state = STATE_READ_PAYLOAD;
        }
        targetGranule = -1;
        currentGranule = 0;
    }
}
