package com.lanlano.buffer;

import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * One rendered row of the Discover screen: its section, the card row, the poster views with
 * their URLs (index for index), and the panel paging of the row.
 */
public final class RowHolder {
    public int index;
    public String key;
    public int page;
    public int pages;
    // Set while a further page of this row is being fetched.
    public boolean loading;
    public LinearLayout container;
    public LinearLayout rowLayout;
    public final ArrayList posterViews = new ArrayList();
    public final ArrayList posterUrls = new ArrayList();
}
