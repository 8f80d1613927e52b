// Stands in for the media engine's track selector that the player screen builds, on its context.
package com.lanlano.buffer;

import android.content.Context;

public final class PlayerController {
    public final Context context;

    public PlayerController(Context context) {
        this.context = context;
    }
}
