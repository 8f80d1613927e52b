/*
 * Supplies one text row per entry of the guide activity's groups list. Each entry is a KeyValue
 * shown by its value; the row at selectedGroup is bold white and the others use a muted colour.
 */
package com.lanlano.buffer;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlano.iboaio.guide.GuideActivity;

/** Rows of the guide's group panel: the group names, the open group in bold. */
public final class GroupAdapter extends BaseAdapter {
    public final GuideActivity activity;
    public final float textSize;
    public final int rowHeight;

    public GroupAdapter(GuideActivity activity, float textSize, int rowHeight) {
        this.activity = activity;
        this.textSize = textSize;
        this.rowHeight = rowHeight;
    }

    @Override
    public int getCount() {
        // A null groups list gives an empty panel instead of a crash.
        return activity.groups == null ? 0 : activity.groups.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView. Every property is set again below,
        // because a recycled row may still carry another position's bold style or colour.
        TextView t = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        t.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER_VERTICAL);
        // Horizontal padding is a third of the row height, so a 36 px row gets 12 px on each side.
        t.setPadding(rowHeight / 3, 0, rowHeight / 3, 0);
        boolean current = position == activity.selectedGroup;
        t.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        t.setTextColor(current ? 0xFFFFFFFF : 0xFFCFC9E4);
        t.setText(((KeyValue) getItem(position)).value);
        return t;
    }
}
