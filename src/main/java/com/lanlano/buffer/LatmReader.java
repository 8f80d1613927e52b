/*
 * Splits a byte stream of LOAS-framed AAC into frames, parses each frame's StreamMuxConfig and
 * payload length, and writes one audio sample per frame to the track output. consume runs a
 * four-state machine whose state survives across calls: find the 0x56 byte, check the next byte's
 * top three bits, read the 13-bit frame length, then gather the frame before parsing it.
 * createTracks must run before consume. packetStarted supplies the timestamp for the next sample,
 * and seek drops both the sync state and the last config.
 */
package com.lanlano.buffer;

import java.util.Collections;

public final class LatmReader implements ElementaryStreamReader {
    public long otherDataLength;
    public int channelCount;
    /**
     * Microseconds per 1024-sample frame, computed as 1024000000 / sampleRate with integer
     * division: 48000 Hz gives 21333 and 44100 Hz gives 23219.
     */
    public long sampleDurationUs;
    /**
     * Set once a frame has carried its own config; until then, frames that reuse the previous
     * config are dropped, and seek clears it again.
     */
    public boolean streamMuxRead;
    public TrackOutput trackOutput;
    /**
     * 0 seeks the sync byte, 1 checks the second header byte, 2 reads the length byte and 3
     * gathers frame bytes.
     */
    public int state;
    public int bytesRead;
    public Format format;
    public int secondHeaderByte;
    public long sampleTimeUs;
    public final String language;
    public final int roleFlags;
    /**
     * Holds one whole frame, starting at 1024 bytes and growing to the frame size. bitReader is
     * built on its array and is re-pointed whenever the array is replaced, because frames are
     * gathered through bitReader.data but payloads are emitted from pendingBuffer.
     */
    public final ByteReader pendingBuffer;
    public final BitReader bitReader;
    public int frameSize;
    public String formatId;
    public int frameLengthType;
    public int sampleRate;
    public boolean otherDataPresent;
    public int audioMuxVersionA;
    public int subframeCount;
    public String codecs;

    public LatmReader(int roleFlags, String language) {
        this.roleFlags = roleFlags;
        this.language = language;
        this.pendingBuffer = new ByteReader(1024);
        this.bitReader = new BitReader(this.pendingBuffer.data, this.pendingBuffer.data.length);
        this.sampleTimeUs = SampleStreamWrapper.TIME_UNSET;
    }

    @Override
    public final void seek() {
        this.state = 0;
        this.sampleTimeUs = SampleStreamWrapper.TIME_UNSET;
        this.streamMuxRead = false;
    }

    @Override
    public final void consume(ByteReader data) throws ParserException {
        // createTracks must already have set trackOutput, or this fails before any byte is read.
        Initializer.checkNotNull(this.trackOutput);
        while (data.bytesLeft() > 0) {
            int currentState = this.state;
            if (currentState == 0) {
                // 0x56 starts the sync word
                if (data.readUnsignedByte() == 86) {
                    this.state = 1;
                }
            } else if (currentState == 1) {
                int t = data.readUnsignedByte();
                if ((t & 224) == 224) {
                    this.secondHeaderByte = t;
                    this.state = 2;
                } else if (t != 86) {
                    this.state = 0;
                }
            } else if (currentState == 2) {
                // The low five bits of the second byte are the high bits of a 13-bit length. A
                // second byte of 0xE1 and a third of 0x10 give (0x01 << 8) | 0x10 = 272 bytes, and
                // the length is at most 8191.
                this.frameSize = (this.secondHeaderByte & ~0xe0) << 8 | data.readUnsignedByte();
                if (this.frameSize > this.pendingBuffer.data.length) {
                    this.pendingBuffer.reset(this.frameSize);
                    this.bitReader.reset(this.pendingBuffer.data, this.pendingBuffer.data.length);
                }
                this.bytesRead = 0;
                this.state = 3;
            } else if (currentState == 3) {
                // A frame may arrive across several calls; bytesRead carries the fill level
                // between them, and only a full frame is parsed.
                int min = Math.min(data.bytesLeft(), this.frameSize - this.bytesRead);
                data.readBytes(bitReader.data, this.bytesRead, min);
                this.bytesRead += min;
                if (this.bytesRead == this.frameSize) {
                    bitReader.setPosition(0);
                    parseFrame:
                    {
                        // A clear first bit means a new StreamMuxConfig follows. A set bit reuses
                        // the previous one, and if none has been read yet the frame is skipped.
                        if (!bitReader.readBit()) {
                            this.streamMuxRead = true;
                            int audioMuxVersion = bitReader.readBits(1);
                            int versionA = 0;
                            if (audioMuxVersion == 1) {
                                versionA = bitReader.readBits(1);
                            }
                            this.audioMuxVersionA = versionA;
                            if (versionA != 0) {
                                throw ParserException.malformed(null, null);
                            }
                            if (audioMuxVersion == 1) {
                                // Variable-length value: two bits give a byte count of 1 to 4,
                                // then that many bytes are read, so bits 01 read a 16-bit value.
                                bitReader.readBits((bitReader.readBits(2) + 1) * 8);
                            }
                            // The config is accepted only when this flag is set.
                            if (!bitReader.readBit()) {
                                throw ParserException.malformed(null, null);
                            }
                            this.subframeCount = bitReader.readBits(6);
                            int numPrograms = bitReader.readBits(4);
                            int numLayers = bitReader.readBits(3);
                            // Only one program with one layer is handled; any other count rejects
                            // the frame as malformed.
                            if (numPrograms != 0 || numLayers != 0) {
                                throw ParserException.malformed(null, null);
                            } else if (audioMuxVersion == 0) {
                                // Version 0 gives the audio config no length field. So it is
                                // parsed once to measure its bits, then the reader rewinds and
                                // copies exactly those bits as initialization data; 13 bits, for
                                // example, fill (13 + 7) / 8 = 2 bytes.
                                int mark = bitReader.getPosition();
                                int bitsLeftBefore = bitReader.bitsLeft();
                                AudioConfig config = Initializer.parseAudioConfig(bitReader, true);
                                this.codecs = config.codecs;
                                this.sampleRate = config.sampleRate;
                                this.channelCount = config.channelCount;
                                int configBits = bitsLeftBefore - bitReader.bitsLeft();
                                bitReader.setPosition(mark);
                                byte[] configBytes = new byte[(configBits + 7) / 8];
                                bitReader.readBitsToArray(configBytes, configBits);
                                FormatBuilder builder = new FormatBuilder();
                                builder.id = this.formatId;
                                builder.sampleMimeType = MimeTypes.normalize("audio/mp4a-latm");
                                builder.codecs = this.codecs;
                                builder.channelCount = this.channelCount;
                                builder.sampleRate = this.sampleRate;
                                builder.initializationData = Collections.singletonList(configBytes);
                                builder.language = this.language;
                                builder.roleFlags = this.roleFlags;
                                Format newFormat = new Format(builder);
                                // Comparing with the last format keeps a repeated identical config
                                // from re-signalling the output on every frame.
                                if (!newFormat.equals(this.format)) {
                                    this.format = newFormat;
                                    this.sampleDurationUs = 1024000000 / newFormat.sampleRate;
                                    this.trackOutput.format(newFormat);
                                }
                            } else {
                                // Version 1 prefixes the config with its length in bits, so after
                                // parsing, the rest of that length is skipped to stay aligned with
                                // the next field.
                                int configLength = bitReader.readBits((bitReader.readBits(2) + 1) * 8);
                                int bitsLeftBefore = bitReader.bitsLeft();
                                AudioConfig config2 = Initializer.parseAudioConfig(bitReader, true);
                                this.codecs = config2.codecs;
                                this.sampleRate = config2.sampleRate;
                                this.channelCount = config2.channelCount;
                                bitReader.skipBits(configLength - (bitsLeftBefore - bitReader.bitsLeft()));
                            }
                            // The frame length type sets how many bits follow: 0 skips 8, 1 skips
                            // 9, 3 to 5 skip 6, and 6 and 7 skip 1, while 2 throws. Only type 0 is
                            // accepted later.
                            int lengthType = bitReader.readBits(3);
                            this.frameLengthType = lengthType;
                            if (lengthType != 0) {
                                if (lengthType != 1) {
                                    if (!(lengthType == 3 || lengthType == 4 || lengthType == 5)) {
                                        if (!(lengthType == 6 || lengthType == 7)) {
                                            throw new IllegalStateException();
                                        }
                                        bitReader.skipBits(1);
                                    } else {
                                        bitReader.skipBits(6);
                                    }
                                } else {
                                    bitReader.skipBits(9);
                                }
                            } else {
                                bitReader.skipBits(8);
                            }
                            boolean h = bitReader.readBit();
                            this.otherDataPresent = h;
                            this.otherDataLength = 0;
                            if (h) {
                                if (audioMuxVersion == 1) {
                                    this.otherDataLength = bitReader.readBits((bitReader.readBits(2) + 1) * 8);
                                } else {
                                    boolean h2;
                                    // Escape-coded length: each round reads a continue bit and a
                                    // byte and shifts the total left by 8. Continue 1 with 0x01,
                                    // then continue 0 with 0x20, gives (1 << 8) + 0x20 = 288.
                                    do {
                                        h2 = bitReader.readBit();
                                        this.otherDataLength = bitReader.readBits(8) + (this.otherDataLength << 8);
                                    } while (h2);
                                }
                            }
                            // A set bit means an 8-bit checksum follows, which is skipped without
                            // being checked.
                            if (bitReader.readBit()) {
                                bitReader.skipBits(8);
                            }
                        } else if (!this.streamMuxRead) {
                            break parseFrame;
                        }
                        if (this.audioMuxVersionA != 0) {
                            throw ParserException.malformed(null, null);
                        } else if (this.subframeCount != 0) {
                            throw ParserException.malformed(null, null);
                        } else if (this.frameLengthType == 0) {
                            // The payload length is a run of bytes, summed while each one is 255:
                            // 255, 255, 10 gives 520 bytes.
                            int lengthByte = bitReader.readBits(8);
                            int payloadSize = lengthByte;
                            while (lengthByte == 255) {
                                lengthByte = bitReader.readBits(8);
                                payloadSize += lengthByte;
                            }
                            int g = bitReader.getPosition();
                            // A byte-aligned payload is sent in place from its byte offset.
                            // Otherwise its bits are copied to the start of the array, over header
                            // bytes already parsed, and sent from there.
                            if ((g & 7) == 0) {
                                this.pendingBuffer.setPosition(g >> 3);
                            } else {
                                bitReader.readBitsToArray(this.pendingBuffer.data, payloadSize * 8);
                                this.pendingBuffer.setPosition(0);
                            }
                            this.trackOutput.sampleData(payloadSize, this.pendingBuffer);
                            // currentState still holds 3. It is zeroed when no timestamp is known,
                            // so checkArgument fails for a sample that arrives before
                            // packetStarted.
                            if (this.sampleTimeUs == SampleStreamWrapper.TIME_UNSET) {
                                currentState = 0;
                            }
                            Initializer.checkArgument(currentState != 0);
                            this.trackOutput.sampleMetadata(this.sampleTimeUs, 1, payloadSize, 0, null);
                            // Frames that arrive without a new packetStarted get times spaced one
                            // frame apart from the last one.
                            this.sampleTimeUs += this.sampleDurationUs;
                            if (this.otherDataPresent) {
                                bitReader.skipBits((int) this.otherDataLength);
                            }
                        } else {
                            throw ParserException.malformed(null, null);
                        }
                    }
                    // Whatever the parse result, the next byte starts a new sync search.
                    this.state = 0;
                }
            } else {
                throw new IllegalStateException();
            }
        }
    }

    @Override
    public final void packetFinished(boolean isEndOfInput) {
    }

    @Override
    public final void createTracks(TrackOutputs output, TrackIdGenerator idGenerator) {
        // A new id must be generated before trackId and formatId are read, and each read is
        // preceded by maybeThrowUninitialized.
        idGenerator.generateNewId();
        idGenerator.maybeThrowUninitialized();
        this.trackOutput = output.createTrackOutput(idGenerator.trackId, 1);
        idGenerator.maybeThrowUninitialized();
        this.formatId = idGenerator.formatId;
    }

    @Override
    public final void packetStarted(int flags, long timeUs) {
        // The timestamp is held for the next emitted frame; flags are not used.
        this.sampleTimeUs = timeUs;
    }
}
