package com.lanlano.iboaio;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code drawn in the app (ZXing core encodes it): {@code QrCode.of(text).bitmap(scale)}.
 */
public final class QrCode {
    /** Quiet zone around the code, in modules. */
    private static final int QUIET = 2;

    private final ByteMatrix matrix;

    private QrCode(ByteMatrix matrix) {
        this.matrix = matrix;
    }

    /** The code for text (UTF-8, error correction M), or null when it can't be encoded. */
    public static QrCode of(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            return new QrCode(Encoder.encode(text, ErrorCorrectionLevel.M, hints).getMatrix());
        } catch (Exception e) {
            return null;
        }
    }

    /** Black modules on white, each scale x scale pixels, with the quiet zone. */
    public Bitmap bitmap(int scale) {
        int n = matrix.getWidth(), side = (n + 2 * QUIET) * scale;
        int[] px = new int[side * side];
        java.util.Arrays.fill(px, Color.WHITE);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                if (matrix.get(x, y) != 1) continue;
                int top = (y + QUIET) * scale, left = (x + QUIET) * scale;
                for (int dy = 0; dy < scale; dy++)
                    java.util.Arrays.fill(px, (top + dy) * side + left, (top + dy) * side + left + scale, Color.BLACK);
            }
        }
        return Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888);
    }
}
