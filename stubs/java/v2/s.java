// Stand-in for the host app's obfuscated player engine: the player (s) and its builder (s$b).
// Plain: it keeps the media item, the surface and the play state; it decodes no video.
package v2;

import android.content.Context;
import android.view.SurfaceView;

public final class s {
    public static final int STATE_IDLE = 1, STATE_READY = 3;

    public final Context context;
    public SurfaceView surface;
    public m0 item;
    public int state = STATE_IDLE;
    public boolean playWhenReady;
    public boolean released;

    s(Context context) {
        this.context = context;
    }

    public static final class b {
        final Context context;

        public b(Context context) {
            this.context = context;
        }

        public s a() {
            return new s(context);
        }
    }

    /** setVideoSurfaceView */
    public void w(SurfaceView view) {
        surface = view;
    }

    /** setMediaItem */
    public void f0(m0 mediaItem) {
        item = mediaItem;
        state = STATE_IDLE;
    }

    /** prepare */
    public void b() {
        if (item != null) state = STATE_READY;
    }

    /** setPlayWhenReady */
    public void z0(boolean play) {
        playWhenReady = play;
    }

    /** play */
    public void g() {
        playWhenReady = true;
    }

    /** stop and clear the media item */
    public void Z() {
        item = null;
        state = STATE_IDLE;
        playWhenReady = false;
    }

    /** release */
    public void t0() {
        Z();
        released = true;
    }
}
