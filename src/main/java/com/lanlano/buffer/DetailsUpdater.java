package com.lanlano.buffer;

import com.lanlano.discover.DiscoverActivity;

import org.json.JSONObject;

/**
 * A delayed update, picked by kind. Kind 1: the main thread's answer to BgSync. Kind 4: the
 * Discover hero's backdrop follows the focused item once focus has rested on it.
 */
public final class DetailsUpdater implements Runnable {
    public final Object target;
    public final Object value;
    public final int kind;

    public DetailsUpdater(Object target, Object value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                DiscoverActivity a = (DiscoverActivity) target;
                if (a.isFinishing() || a.pendingDetailsUpdate != this) break;
                JSONObject item = (JSONObject) value;
                String image = item.optString("backdrop", "");
                if (image.isEmpty()) image = item.optString("poster", "");
                if (!image.equals(a.backdropView.getTag())) UiHelper.loadPoster(a.backdropView, image);
                break;
            }
            case 1: {
                // BgSync.awaitMainThread's question: running at all means the main thread is up
                // and free, so the store may be written.
                synchronized (value) {
                    ((boolean[]) target)[0] = true;
                    value.notifyAll();
                }
                break;
            }
            default:
                break;
        }
    }
}
