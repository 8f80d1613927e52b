// Stand-in for the host app's obfuscated player engine: the media item (m0) and its builder (m0$b).
package v2;

import android.net.Uri;

public final class m0 {
    public final Uri uri;
    public final String mimeType;

    m0(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static final class b {
        public Uri b;
        public String c;

        public b() {
        }

        public m0 a() {
            return new m0(b, c);
        }
    }
}
