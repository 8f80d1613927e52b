/*
 * Stores a per-account custom order of categories as newline-separated lowercased names and
 * applies it to category lists. apply first passes every list to CatLock.inject, so locks follow
 * each list that comes through here. It then sorts the movable categories by their stored rank;
 * fixed ids keep their slots, and unranked categories return to their former positions. save,
 * saveNames and reset write or remove the order key, and they set "category_pos" to 0 when that
 * key can be read as an int.
 */
package com.lanlano.iboaio;

import android.content.SharedPreferences;

import com.fenvozo.livestore.models.CategoryModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CatOrder {

    private CatOrder() {
    }

    /**
     * A missing user name or server gives empty parts, as in "aio_cat_order|@". CatLock.key strips
     * this exact prefix.
     */
    static String key(SharedPreferences p) {
        String u = "", s = "";
        try {
            u = p.getString("user_name", "");
        } catch (Throwable ignored) {
        }
        try {
            s = p.getString("server_url", "");
        } catch (Throwable ignored) {
        }
        return "aio_cat_order|" + u + "@" + s;
    }

    /**
     * A non-CategoryModel entry fails the cast and yields "".
     */
    static String nameKey(Object cat) {
        try {
            String n = ((CategoryModel) cat).getName();
            return n == null ? "" : n.trim().toLowerCase(java.util.Locale.ROOT);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Entries that cannot be read as CategoryModel count as fixed, so apply never moves them.
     */
    static boolean fixed(Object cat) {
        try {
            String id = ((CategoryModel) cat).getId();
            return "add_group".equals(id) || "resume_id".equals(id) || "all_id".equals(id)
                    || "fav_id".equals(id) || "lock_id".equals(id);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Returns the input list unchanged when it has fewer than two entries, there is no stored
     * order, no name matches, or an error occurs. Otherwise it returns a new list.
     */
    public static List apply(SharedPreferences p, List cats) {
        CatLock.inject(p, cats);
        if (p == null || cats == null)
            return cats;
        try {
            if (cats.size() < 2)
                return cats;
            String raw = p.getString(key(p), "");
            if (raw == null || raw.isEmpty())
                return cats;

            // The first occurrence of a name wins. Example: "news\nsport\nnews" ranks news 0 and
            // sport 1.
            final java.util.HashMap<String, Integer> rank = new java.util.HashMap<>();
            String[] arr = raw.split("\n");
            for (int i = 0; i < arr.length; i++)
                if (!rank.containsKey(arr[i]))
                    rank.put(arr[i], i);

            ArrayList movable = new ArrayList();
            for (Object c : cats)
                if (!fixed(c))
                    movable.add(c);

            ArrayList matched = new ArrayList();
            ArrayList rest = new ArrayList();
            ArrayList posRest = new ArrayList();
            for (int i = 0; i < movable.size(); i++) {
                Object c = movable.get(i);
                if (rank.containsKey(nameKey(c)))
                    matched.add(c);
                else {
                    rest.add(c);
                    // Records each unranked category's index within the movable entries, not
                    // within cats.
                    posRest.add(i);
                }
            }
            if (matched.isEmpty())
                return cats;

            Collections.sort(matched, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    return rank.get(nameKey(a)) - rank.get(nameKey(b));
                }
            });
            // Unranked categories go back to their former positions among the movable ones.
            ArrayList packed = new ArrayList(matched);
            // Example: movable [A,B,C] with ranks C 0 and A 1, and B unranked at index 1. Sorting
            // gives [C,A], and B is inserted at min(1,2)=1, giving [C,B,A]. Math.min keeps the
            // index within the list size.
            for (int i = 0; i < rest.size(); i++)
                packed.add(Math.min((Integer) posRest.get(i), packed.size()), rest.get(i));

            // Fixed entries keep their slots; the rest are filled in the new order.
            ArrayList out = new ArrayList(cats.size());
            int mi = 0;
            for (Object c : cats)
                out.add(fixed(c) ? c : packed.get(mi++));
            return out;
        } catch (Throwable ignored) {
            return cats;
        }
    }

    /**
     * Unlike saveNames, this writes an empty string for an empty order instead of removing the
     * key.
     */
    static void save(SharedPreferences p, List order) {
        StringBuilder sb = new StringBuilder();
        for (Object c : order) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(nameKey(c));
        }
        SharedPreferences.Editor e = p.edit().putString(key(p), sb.toString());
        try {
            // The getInt probe throws when "category_pos" holds another type, so it is reset only
            // when it is an int or absent.
            p.getInt("category_pos", 0);
            e.putInt("category_pos", 0);
        } catch (Throwable ignored) {
        }
        e.apply();
    }

    static void saveNames(SharedPreferences p, List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            String t = n == null ? "" : n.trim().toLowerCase(java.util.Locale.ROOT);
            if (t.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(t);
        }
        SharedPreferences.Editor e = p.edit();
        // An empty list removes the key, so has then reports no custom order.
        if (sb.length() == 0)
            e.remove(key(p));
        else
            e.putString(key(p), sb.toString());
        try {
            p.getInt("category_pos", 0);
            e.putInt("category_pos", 0);
        } catch (Throwable ignored) {
        }
        e.apply();
    }

    static void reset(SharedPreferences p) {
        SharedPreferences.Editor e = p.edit().remove(key(p));
        try {
            p.getInt("category_pos", 0);
            e.putInt("category_pos", 0);
        } catch (Throwable ignored) {
        }
        e.apply();
    }

    /**
     * True only when a non-empty order is stored for the current account.
     */
    static boolean has(SharedPreferences p) {
        try {
            String r = p.getString(key(p), "");
            return r != null && !r.isEmpty();
        } catch (Throwable e) {
            return false;
        }
    }
}
