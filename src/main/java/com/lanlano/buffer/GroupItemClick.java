package com.lanlano.buffer;

import android.view.View;
import android.widget.AdapterView;

import com.lanlano.iboaio.guide.GuideActivity;

/** A click (tap) on a group in the panel opens that group and closes the panel, like Right. */
public final class GroupItemClick implements AdapterView.OnItemClickListener {
    public final GuideActivity activity;

    public GroupItemClick(GuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != activity.selectedGroup) activity.loadGroup(position, 0);
        activity.closeGuide(true);
    }
}
