/*
 * Runs each executed command by posting it to the handler, so it runs later on the handler's
 * thread, never inline.
 */
package com.lanlano.buffer;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override public final void execute(Runnable command) {
        handler.post(command);
    }
}
