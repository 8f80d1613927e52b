package com.lanlano.buffer;

/**
 * The add-on's shared static helpers: argument checks and bit-level parsing for the media
 * readers, My List for the Discover screens, and the sports screen hooks for the tracker.
 */
public final class Initializer {
    private Initializer() {
    }

    // --- Media readers: checks and parsing ---

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }

    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};
    private static final int[] AAC_CHANNEL_COUNTS = {0, 1, 2, 3, 4, 5, 6, 8, -1, -1, -1, 7, 8, -1, 8, -1};

    private static int aacObjectType(BitReader bits) {
        int type = bits.readBits(5);
        return type == 31 ? 32 + bits.readBits(6) : type;
    }

    private static int aacSampleRate(BitReader bits) throws ParserException {
        int index = bits.readBits(4);
        if (index == 15) return bits.readBits(24);
        if (index < 13) return AAC_SAMPLE_RATES[index];
        throw ParserException.malformed(null, null);
    }

    /**
     * Reads an AAC AudioSpecificConfig. With readToEnd the GA-specific part is read too, so the
     * reader ends after the whole config (only GA object types are accepted then).
     */
    public static AudioConfig parseAudioConfig(BitReader bits, boolean readToEnd) throws ParserException {
        int objectType = aacObjectType(bits);
        int sampleRate = aacSampleRate(bits);
        int channelConfig = bits.readBits(4);
        String codecs = "mp4a.40." + objectType;
        // SBR (5) and PS (29) signal the extension rate and the underlying object type.
        if (objectType == 5 || objectType == 29) {
            sampleRate = aacSampleRate(bits);
            objectType = aacObjectType(bits);
            if (objectType == 22) channelConfig = bits.readBits(4);
        }
        if (readToEnd) {
            boolean erType = objectType == 17 || (objectType >= 19 && objectType <= 23);
            if (!(erType || (objectType >= 1 && objectType <= 4) || objectType == 6 || objectType == 7)) {
                throw ParserException.unsupported("Unsupported audio object type: " + objectType);
            }
            bits.readBit(); // frameLengthFlag
            if (bits.readBit()) bits.skipBits(14); // dependsOnCoreCoder: coreCoderDelay
            boolean extensionFlag = bits.readBit();
            if (channelConfig == 0) throw new UnsupportedOperationException();
            if (objectType == 6 || objectType == 20) bits.skipBits(3); // layerNr
            if (extensionFlag) {
                if (objectType == 22) bits.skipBits(16);
                if (objectType == 17 || objectType == 19 || objectType == 20 || objectType == 23) bits.skipBits(3);
                bits.skipBits(1);
            }
            if (erType) {
                int epConfig = bits.readBits(2);
                if (epConfig == 2 || epConfig == 3) throw ParserException.unsupported("Unsupported epConfig: " + epConfig);
            }
        }
        int channelCount = AAC_CHANNEL_COUNTS[channelConfig];
        if (channelCount == -1) throw ParserException.malformed(null, null);
        return new AudioConfig(sampleRate, channelCount, codecs);
    }

    /** Samples in a FLAC frame from its block-size key; keys 6 and 7 read the size at the reader's position. */
    public static int readBlockSize(int key, ByteReader data) {
        switch (key) {
            case 1:
                return 192;
            case 2: case 3: case 4: case 5:
                return 576 << (key - 2);
            case 6:
                return 1 + data.readUnsignedByte();
            case 7:
                return 1 + data.readUnsignedShort();
            case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
                return 256 << (key - 8);
            default:
                return -1;
        }
    }

    /** Reads a FLAC SEEKTABLE metadata block (header included); placeholder points end the table. */
    public static SetupData readSeekTable(ByteReader data) {
        data.skipBytes(1);
        int length = data.readUnsignedInt24();
        long end = (long) data.getPosition() + length;
        int count = length / 18;
        long[] samples = new long[count];
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            long sample = data.readLong();
            if (sample == -1) {
                samples = java.util.Arrays.copyOf(samples, i);
                offsets = java.util.Arrays.copyOf(offsets, i);
                break;
            }
            samples[i] = sample;
            offsets[i] = data.readLong();
            data.skipBytes(2);
        }
        data.skipBytes((int) (end - data.getPosition()));
        return new SetupData(samples, offsets);
    }

    /** Bumped whenever My List changes; Discover re-renders its rows when it moved. */
    public static int syncVersion;

    /** My List, newest first, as stored by the details screen's toggle ("discover_favs"). */
    public static org.json.JSONArray getMyList(android.content.Context context) {
        String raw = context.getSharedPreferences("discover_favs", android.content.Context.MODE_PRIVATE).getString("list", "[]");
        try {
            return new org.json.JSONArray(raw);
        } catch (Exception e) {
            return new org.json.JSONArray();
        }
    }

    /** Identity of a Discover item: its type (movie when absent) and panel id, e.g. "tv:1399". */
    public static String keyOf(org.json.JSONObject item) {
        if (item == null) return "";
        String id = item.optString("id", "");
        return item.optString("type", "movie") + ":" + (id.isEmpty() ? item.optString("title") : id);
    }

    /** The sports screen while it is resumed (set by the tracker), else null. */
    public static android.app.Activity sportsActivity;
    /** Runs 1.5 s after the sports screen resumes: readies the channel finder. */
    public static final Runnable sportsTask = new RefreshTask(2, null);
}
