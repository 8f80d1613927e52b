package com.lanlano.buffer;

import android.app.Activity;

import com.lanlano.iboaio.BgSync;

/**
 * A message for the main thread, picked by kind. Kind 1: a background playlist sync wrote new
 * lists; the detail is kept for the banner and the host's home screen is asked to rebuild, after
 * which it calls BgSync.onLoaded.
 */
public final class StatusMessage implements Runnable {
    public final int kind;
    public final String detail;

    public StatusMessage(int kind, String detail) {
        this.kind = kind;
        this.detail = detail;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                BgSync.lastMessage = detail;
                BgSync.homeRebuildPending = true;
                Object home = BgSync.contextRef.get();
                // Without a live home screen the banner waits for the next one that loads.
                if (home instanceof Activity && !((Activity) home).isFinishing()) ((Activity) home).recreate();
                break;
            }
            default:
                break;
        }
    }
}
