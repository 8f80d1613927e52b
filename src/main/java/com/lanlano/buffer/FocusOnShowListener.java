/*
 * On dialog show, queues a DispatchRunnable built with 6 and the text view on that view's message
 * queue, so it runs after the current pass.
 */
package com.lanlano.buffer;

import android.content.DialogInterface;
import android.widget.TextView;

public final class FocusOnShowListener implements DialogInterface.OnShowListener{
    public final TextView view;
    public FocusOnShowListener(TextView view) { this.view=view; }
    @Override public void onShow(DialogInterface dialog) { view.post(new DispatchRunnable(6, view));
        }
}
