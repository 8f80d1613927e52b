package com.lanlano.buffer;

import com.lanlano.iboaio.guide.GuideActivity;

/**
 * A delayed load of a tab or group, picked by kind. Kind 1: the guide loads the group highlighted
 * in its open group panel (the panel stays open).
 */
public final class TabLoadTask implements Runnable {
    public final Object target;
    public final int index;
    public final int kind;

    public TabLoadTask(Object target, int index, int kind) {
        this.target = target;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                GuideActivity g = (GuideActivity) target;
                if (g.guideOpen && index != g.selectedGroup && index < g.groups.size()) g.loadGroup(index, 0);
                break;
            }
            case 0: {
                // Discover: load the tab focus has rested on (focus stays on the tab).
                com.lanlano.discover.DiscoverActivity d = (com.lanlano.discover.DiscoverActivity) target;
                if (d.pendingTabLoad == this && d.tabViews[index].isFocused()) d.selectTab(index, false);
                break;
            }
            default:
                break;
        }
    }
}
