// Realm stand-in: Realm (obfuscated io.realm.d0 in the host). An in-memory store of the host's model
// lists, one list per model class, shared by every instance opened on the same configuration (k0).
// Transactions (M) run one at a time and roll back when the action throws.
package io.realm;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d0 implements Closeable {

    /** Realm.Transaction. */
    public interface a {
        void g(d0 realm);
    }

    /** RealmQuery over one model class; d() is findAll. */
    public static final class b<E> {
        final d0 realm;
        final Class<E> clz;

        b(d0 realm, Class<E> clz) {
            this.realm = realm;
            this.clz = clz;
        }

        public List<E> d() {
            synchronized (realm.data) {
                return new ArrayList<>(realm.rows(clz));
            }
        }
    }

    static final Map<String, Map<Class<?>, List<Object>>> stores = new HashMap<>();

    final Map<Class<?>, List<Object>> data;
    boolean inTransaction;

    d0(k0 config) {
        synchronized (stores) {
            Map<Class<?>, List<Object>> m = stores.get(config.name);
            if (m == null) stores.put(config.name, m = new HashMap<>());
            data = m;
        }
    }

    /** Realm.getInstance(config). */
    public static d0 O(k0 config) {
        return new d0(config);
    }

    /** Realm.getDefaultInstance(): the store of the host's logged-in account. */
    public static d0 G() {
        return O(LTVApp.config);
    }

    /** Realm.where(clz). */
    public <E> b<E> S(Class<E> clz) {
        return new b<>(this, clz);
    }

    /** Realm.executeTransaction(action). */
    public void M(a action) {
        synchronized (data) {
            Map<Class<?>, List<Object>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : data.entrySet()) before.put(e.getKey(), new ArrayList<>(e.getValue()));
            inTransaction = true;
            try {
                action.g(this);
            } catch (RuntimeException | Error t) {
                data.clear();
                data.putAll(before);
                throw t;
            } finally {
                inTransaction = false;
            }
        }
    }

    /** The live rows of a model class; changed only inside M. */
    @SuppressWarnings("unchecked")
    public <E> List<E> rows(Class<E> clz) {
        synchronized (data) {
            List<Object> l = data.get(clz);
            if (l == null) data.put(clz, l = new ArrayList<>());
            if (!inTransaction) return (List<E>) Collections.unmodifiableList(l);
            return (List<E>) l;
        }
    }

    /** Realm.deleteAll(): drops every list of this store. */
    public void deleteAll() {
        synchronized (data) {
            data.clear();
        }
    }

    /**
     * The host's live channel list of one category: "all_id" all, "fav_id" favourites, "resume_id"
     * recently watched, else the category's own (search is not used); with parental on, the
     * channels of locked categories (shared.LockedCategories.ids) are left out; sort 1 is A-Z, 2 Z-A,
     * else the provider's order.
     */
    public List<EPGChannel> m(CategoryModel cat, String search, boolean parental, int sort) {
        String id = cat == null || cat.getId() == null ? "all_id" : cat.getId();
        List<EPGChannel> out = new ArrayList<>();
        for (EPGChannel c : S(EPGChannel.class).d()) {
            boolean in = "all_id".equals(id) || ("fav_id".equals(id) ? c.isIs_favorite()
                    : "resume_id".equals(id) ? c.isIs_recent() : id.equals(c.getCategory_id()));
            if (!in || (parental && shared.LockedCategories.ids.contains(c.getCategory_id()))) continue;
            out.add(c);
        }
        if (sort == 1 || sort == 2) {
            Collections.sort(out, (x, y) -> String.valueOf(x.getName()).compareToIgnoreCase(String.valueOf(y.getName())));
            if (sort == 2) Collections.reverse(out);
        }
        return out;
    }

    @Override
    public void close() {
    }
}
