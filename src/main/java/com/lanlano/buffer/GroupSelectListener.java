package com.lanlano.buffer;

import android.view.View;
import android.widget.AdapterView;

import com.lanlano.iboaio.guide.GuideActivity;

/**
 * Highlighting a group in the open panel loads it behind the panel after a short pause, so the
 * guide previews it; Back then restores the saved group, Right keeps it.
 */
public final class GroupSelectListener implements AdapterView.OnItemSelectedListener {
    public static final long DELAY_MS = 350L;
    public final GuideActivity activity;

    public GroupSelectListener(GuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        GuideActivity a = activity;
        if (a.closeTask != null) a.handler.removeCallbacks(a.closeTask);
        if (!a.guideOpen || position == a.selectedGroup) return;
        a.closeTask = new TabLoadTask(a, position, 1);
        a.handler.postDelayed(a.closeTask, DELAY_MS);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
