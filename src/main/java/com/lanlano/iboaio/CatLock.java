/*
 * Keeps a per-account set of parental-locked category names in SharedPreferences and gates locked
 * groups and their channels in the guide behind a PIN dialog. inject turns the stored names into
 * category ids, fills lockedIds and idName, and mirrors those ids into LockedCategories.ids.
 * hideCh and keepCh filter channels by those ids, and lockedName checks a group name directly. A
 * name opened with the right PIN goes into the static unlocked set and is no longer treated as
 * locked. mayOpenGroup, guideClose and openNow share passing, pendingIdx and pendingAt so each
 * click on a locked group prompts once, and a click made while the group list is open prompts
 * after the list closes.
 */
package com.lanlano.iboaio;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import shared.LockedCategories;

public final class CatLock {

    private CatLock() {
    }

    /**
     * Reuses the account suffix of the order key, so "aio_cat_order|u@s" becomes
     * "aio_cat_lock|u@s" and locks are kept per user name and server.
     */
    static String key(SharedPreferences p) {
        return "aio_cat_lock|" + CatOrder.key(p).substring("aio_cat_order|".length());
    }

    /**
     * Reads one name per line, trimmed, with blank lines dropped. Names are not lowercased here,
     * so lookups with lowercased keys depend on the lowercased form that save writes. A read
     * failure returns whatever was collected so far.
     */
    static HashSet<String> names(SharedPreferences p) {
        HashSet<String> s = new HashSet<>();
        try {
            String r = p.getString(key(p), "");
            if (r != null) {
                for (String ln : r.split("\n")) {
                    if (!ln.trim().isEmpty())
                        s.add(ln.trim());
                }
            }
        } catch (Throwable ignored) {
        }
        return s;
    }

    /**
     * An empty or all-blank list stores an empty string rather than removing the key, and names
     * reads that back as an empty set.
     */
    static void save(SharedPreferences p, List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            String t = n == null ? "" : n.trim().toLowerCase(java.util.Locale.ROOT);
            if (t.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(t);
        }
        p.edit().putString(key(p), sb.toString()).apply();
    }

    /**
     * Parental control counts as on when the flag is absent, and also when reading it throws, for
     * example because the key holds another type.
     */
    static boolean parental(SharedPreferences p) {
        try {
            return p.getBoolean("is_allow_parent", true);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Ids this class itself added to LockedCategories.ids. Later passes remove only these, so ids
     * put there by other code are left alone.
     */
    private static final HashSet<String> injected = new HashSet<>();
    /**
     * Ids of categories whose normalised name is in the locked set. Each inject clears and
     * rebuilds this set, and hideCh reads it without taking the lock.
     */
    private static final HashSet<String> lockedIds = new HashSet<>();
    /**
     * Maps each category id to its trimmed, lowercased name, so hideCh can check the unlocked set
     * by name.
     */
    private static final HashMap<String, String> idName = new HashMap<>();
    /**
     * Trimmed, lowercased names that were opened with the correct PIN.
     */
    private static final HashSet<String> unlocked = new HashSet<>();

    /**
     * Runs on every list that CatOrder.apply receives. Entries that are not CategoryModel, or that
     * have a null id, are skipped.
     */
    static void inject(SharedPreferences p, List cats) {
        if (p == null || cats == null)
            return;
        try {
            // With parental control off, no category counts as locked.
            HashSet<String> names = parental(p) ? names(p) : new HashSet<String>();
            synchronized (CatLock.class) {
                lockedIds.clear();
                idName.clear();
                for (Object o : cats) {
                    if (!(o instanceof com.fenvozo.livestore.models.CategoryModel))
                        continue;
                    String id = ((com.fenvozo.livestore.models.CategoryModel) o).getId();
                    String ck = CatOrder.nameKey(o);
                    if (id == null)
                        continue;
                    idName.put(id, ck);
                    if (names.contains(ck))
                        lockedIds.add(id);
                }
                // Keep the shared locked-id list in step with the ids locked by name here.
                java.util.ArrayList sharedIds = LockedCategories.ids;
                // When the shared list is null, the local sets are still rebuilt, but nothing is
                // mirrored.
                if (sharedIds == null)
                    return;
                // Iterates over a copy because entries are removed from injected inside the loop.
                // Example: with injected {5,7} and lockedIds {7,9}, id 5 leaves both lists, and 9
                // is added and recorded if it was missing.
                for (String id : new java.util.ArrayList<>(injected)) {
                    if (!lockedIds.contains(id)) {
                        sharedIds.remove(id);
                        injected.remove(id);
                    }
                }
                for (String id : lockedIds) {
                    // An id already present in the shared list is not recorded in injected, so
                    // this class never removes it later.
                    if (!sharedIds.contains(id)) {
                        sharedIds.add(id);
                        injected.add(id);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null group name becomes "", which never matches because names drops blank lines. Errors
     * and parental control being off both give false.
     */
    static boolean lockedName(android.content.Context ctx, String groupName) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("PREF", android.content.Context.MODE_PRIVATE);
            if (!parental(p))
                return false;
            String n = groupName == null ? "" : groupName.trim().toLowerCase(java.util.Locale.ROOT);
            return names(p).contains(n) && !unlocked.contains(n);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns null for a hidden channel, so callers can drop it.
     */
    public static Object keepCh(Object ch) {
        return hideCh(ch) ? null : ch;
    }

    /**
     * A channel is hidden only when its category id is locked and that category's name has not
     * been unlocked. An id with no entry in idName stays hidden.
     */
    public static boolean hideCh(Object ch) {
        try {
            if (lockedIds.isEmpty())
                return false;
            if (!(ch instanceof com.fenvozo.livestore.models.EPGChannel))
                return false;
            String cid = ((com.fenvozo.livestore.models.EPGChannel) ch).getCategory_id();
            if (cid == null || !lockedIds.contains(cid))
                return false;
            String n = idName.get(cid);
            return !(n != null && unlocked.contains(n));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Removes guide groups whose KeyValue key appears in the JSON array stored under
     * "invisible_live_categories" plus the user id. The list is cleared and refilled only when
     * something was removed, so the same list object is kept. Malformed JSON leaves the groups
     * unchanged.
     */
    public static void guideGroups(com.lanlano.iboaio.guide.GuideActivity g) {
        try {
            android.content.SharedPreferences p = g.getSharedPreferences("PREF", android.content.Context.MODE_PRIVATE);
            String uid = "";
            try {
                uid = p.getString("user_id", "");
            } catch (Throwable ignored) {
            }
            String raw = p.getString("invisible_live_categories" + uid, "");
            if (raw == null || raw.trim().isEmpty() || g.groups == null)
                return;
            org.json.JSONArray jr = new org.json.JSONArray(raw);
            java.util.HashSet<String> hidden = new java.util.HashSet<>();
            for (int i = 0; i < jr.length(); i++)
                hidden.add(jr.optString(i));
            java.util.ArrayList kept = new java.util.ArrayList();
            for (Object o : g.groups) {
                if (o instanceof com.lanlano.buffer.KeyValue
                        && hidden.contains(((com.lanlano.buffer.KeyValue) o).key))
                    continue;
                kept.add(o);
            }
            if (kept.size() != g.groups.size()) {
                g.groups.clear();
                g.groups.addAll(kept);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * passing lets openNow's own loadGroup call through mayOpenGroup without a second prompt.
     * pendingIdx and pendingAt hold a click made while the group list was open.
     */
    private static boolean passing;
    private static int pendingIdx = -1;
    private static long pendingAt;

    /**
     * Returning true lets the caller load the group itself. Returning false means the click was
     * handled here, either deferred or sent to the PIN dialog. Any error, an index out of range,
     * or a group that is not a locked KeyValue returns true.
     */
    public static boolean mayOpenGroup(final com.lanlano.iboaio.guide.GuideActivity g, final int idx,
            final int row) {
        try {
            if (passing || g.groups == null || idx < 0 || idx >= g.groups.size())
                return true;
            Object o = g.groups.get(idx);
            if (!(o instanceof com.lanlano.buffer.KeyValue)
                    || !lockedName(g, ((com.lanlano.buffer.KeyValue) o).value))
                return true;
            // While the guide's group list is open, defer the PIN prompt until it closes.
            if (g.guideOpen) {
                pendingIdx = idx;
                // The timestamp lets guideClose honour this click only within 1500 ms.
                pendingAt = System.currentTimeMillis();
                return false;
            }
            askPin(g, ((com.lanlano.buffer.KeyValue) o).value,
                    new Runnable() {
                        @Override
                        public void run() {
                            openNow(g, idx, row);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // openNow bypasses the lock. Falling back to group 0 when group 0 is
                            // itself locked would open it without a PIN, so that case is
                            // skipped.
                            if (g.groups != null && g.guideView != null
                                    && g.guideView.getSelectedChannel() == null && idx != 0
                                    && !(g.groups.get(0) instanceof com.lanlano.buffer.KeyValue
                                    && lockedName(g, ((com.lanlano.buffer.KeyValue) g.groups.get(0)).value)))
                                openNow(g, 0, 0);
                        }
                    });
            // The group opens later through openNow in the success callback, not through the
            // caller.
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Acts only when the list was open and its selection is being kept. Example: with no
     * selection, pendingIdx 3 and a click 800 ms ago, group 3 is prompted. At 2000 ms the old
     * click is ignored.
     */
    public static void guideClose(final com.lanlano.iboaio.guide.GuideActivity g, boolean keepSelection) {
        try {
            if (!keepSelection || !g.guideOpen || g.groups == null)
                return;
            int sel = (g.groupList == null) ? -1 : g.groupList.getSelectedItemPosition();
            // With no fresh selection, a click deferred by mayOpenGroup within the last 1500 ms is
            // used instead.
            if ((sel < 0 || sel == g.selectedGroup) && pendingIdx >= 0
                    && System.currentTimeMillis() - pendingAt < 1500)
                sel = pendingIdx;
            // Clearing the pending click here means a deferred click is used at most once.
            pendingIdx = -1;
            if (sel < 0 || sel == g.selectedGroup || sel >= g.groups.size())
                return;
            Object o = g.groups.get(sel);
            if (!(o instanceof com.lanlano.buffer.KeyValue)
                    || !lockedName(g, ((com.lanlano.buffer.KeyValue) o).value))
                return;
            final String name = ((com.lanlano.buffer.KeyValue) o).value;
            final int idx = sel;
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cancel action is null, so a wrong PIN or Cancel leaves the current group
                    // as it is.
                    askPin(g, name,
                            new Runnable() {
                                @Override
                                public void run() {
                                    openNow(g, idx, 0);
                                }
                            }, null);
                }
            }, 250);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Setting passing makes mayOpenGroup return true if loadGroup calls back into it. Because
     * loadGroup's exceptions are caught, passing is always reset afterwards.
     */
    private static void openNow(com.lanlano.iboaio.guide.GuideActivity g, int idx, int row) {
        passing = true;
        try {
            g.loadGroup(idx, row);
        } catch (Throwable ignored) {
        }
        passing = false;
    }

    /**
     * Compares the trimmed input with the "parent_control" preference. A match runs ok, while a
     * wrong PIN shows a toast and runs cancel. The Cancel button runs cancel only.
     */
    static void askPin(final android.app.Activity a, final String name, final Runnable ok,
            final Runnable cancel) {
        try {
            final android.content.SharedPreferences p = a.getSharedPreferences("PREF",
                    android.content.Context.MODE_PRIVATE);
            final android.widget.EditText in = new android.widget.EditText(a);
            in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            in.setHint("PIN");
            new android.app.AlertDialog.Builder(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle("🔒 " + (name == null ? "Locked" : name))
                    .setMessage("Enter the parental PIN to open this category.")
                    .setView(in)
                    .setPositiveButton("Open", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface d, int w) {
                            // Falls back to "0000" when the stored PIN is missing, empty or
                            // unreadable.
                            String pin = "0000";
                            try {
                                String s = p.getString("parent_control", "0000");
                                if (s != null && !s.isEmpty())
                                    pin = s;
                            } catch (Throwable ignored) {
                            }
                            if (pin.equals(in.getText().toString().trim())) {
                                if (name != null)
                                    unlocked.add(name.trim().toLowerCase(java.util.Locale.ROOT));
                                if (ok != null)
                                    ok.run();
                            } else {
                                android.widget.Toast.makeText(a, "Wrong PIN",
                                        android.widget.Toast.LENGTH_SHORT).show();
                                if (cancel != null)
                                    cancel.run();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface d, int w) {
                            if (cancel != null)
                                cancel.run();
                        }
                    })
                    .create().show();
            in.requestFocus();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null or empty string parses as an empty array. Malformed JSON makes the constructor throw
     * before the loop, which gives an empty list.
     */
    static List<String> jsonList(String json) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        try {
            org.json.JSONArray a = new org.json.JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < a.length(); i++)
                out.add(a.optString(i));
        } catch (Throwable ignored) {
        }
        return out;
    }
}
