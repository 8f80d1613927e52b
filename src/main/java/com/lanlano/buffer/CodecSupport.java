/*
 * Interface for listing MediaCodecInfo entries by index, plus boolean queries that take MIME-type
 * strings and codec capabilities.
 */
package com.lanlano.buffer;

import android.media.MediaCodecInfo;

public interface CodecSupport {
    int getCodecCount();

    MediaCodecInfo getCodecInfoAt(int i);

    boolean isCodecSupported(String str, MediaCodecInfo.CodecCapabilities codecCapabilities);

    boolean isHardwareAccelerated();

    boolean isSecureSupported(String str, String str2, MediaCodecInfo.CodecCapabilities codecCapabilities);
}
