package com.lanlano.buffer;

import android.view.View;

import com.lanlano.iboaio.guide.GuideActivity;

/** Click handlers of the guide screen. Kind 2: a tap on the scrim outside the open panel closes it. */
public final class ClickRelay implements View.OnClickListener {
    public final int kind;
    public final GuideActivity activity;

    public ClickRelay(int kind, GuideActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (kind == 2) activity.closeGuide(false);
    }
}
