package com.lanlano.buffer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public final class ShowPostListener implements DialogInterface.OnShowListener{
    public final TextView view;
    public ShowPostListener(TextView view) { this.view=view; }
    /**
     * Posting defers the work to a later turn of the view's message queue, after onShow returns.
     */
    @Override public void onShow(DialogInterface dialog) { view.post(new DispatchRunnable(6, view));
        }
}
