// Stand-in for the host app's obfuscated player engine utilities (content type and MIME type of a Uri).
package v4;

import android.net.Uri;

public final class g0 {
    public static final int TYPE_DASH = 0, TYPE_SS = 1, TYPE_HLS = 2, TYPE_OTHER = 4;

    private g0() {
    }

    /** inferContentType */
    public static int M(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (path.endsWith(".m3u8")) return TYPE_HLS;
        if (path.endsWith(".mpd")) return TYPE_DASH;
        if (path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith("/manifest")) return TYPE_SS;
        return TYPE_OTHER;
    }

    /** getAdaptiveMimeTypeForContentType */
    public static String p(int type) {
        switch (type) {
            case TYPE_DASH: return "application/dash+xml";
            case TYPE_SS: return "application/vnd.ms-sstr+xml";
            case TYPE_HLS: return "application/x-mpegURL";
            default: return null;
        }
    }
}
