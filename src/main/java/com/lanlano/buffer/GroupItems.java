package com.lanlano.buffer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlano.iboaio.CatLock;
import com.lanlano.iboaio.CatOrder;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The channels of one guide group, read from the host's stores (reached by reflection), with the
 * stream and EPG addresses of the provider account the host is logged into. Channels of a locked
 * category are left out unless unlocked by PIN.
 */
public final class GroupItems {
    /** Runs of white space; names are compared with them collapsed. */
    public static final Pattern pattern = Pattern.compile("\\s+");

    private GroupItems() {
    }

    /** Never null: a group that cannot be read is empty. */
    public static ArrayList loadChannels(Context ctx, KeyValue kv) {
        try {
            ArrayList list = load(ctx, kv);
            if (list != null) return list;
        } catch (Throwable e) {
            Log.e("AioGuide", "group " + kv.key, e);
        }
        return new ArrayList();
    }

    public static ArrayList load(Context ctx, KeyValue kv) throws Exception {
        Object db = Class.forName("p2.b").getConstructor(Context.class).newInstance(ctx);
        SharedPreferences p = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // Brings the category locks in step with the host's categories, as the host's lists do.
        Object cats = callMethod(db, "a");
        if (cats instanceof List) CatOrder.apply(p, (List) cats);

        // The host's own list of the category (its store, io.realm.d0, method m): "all_id" every
        // channel, "fav_id" the favourites. Locks are applied below, so that a group opened with
        // the PIN keeps its channels.
        Object category = Class.forName("com.fenvozo.livestore.models.CategoryModel")
                .getConstructor(String.class, String.class).newInstance(kv.key, kv.value);
        Class<?> realmClass = Class.forName("io.realm.d0");
        Object realm = realmClass.getMethod("G").invoke(null);
        Object streams = realmClass.getMethod("m", category.getClass(), String.class, boolean.class, int.class)
                .invoke(realm, category, "", false, 0);
        if (!(streams instanceof List)) return null;

        String server = p.getString("server_url", "");
        if (!server.endsWith("/")) server += "/";
        String user = p.getString("user_name", ""), pass = p.getString("password", "");
        String api = server + "player_api.php?username=" + encode(user) + "&password=" + encode(pass);
        ArrayList out = new ArrayList();
        for (Object o : (List) streams) {
            if (CatLock.keepCh(o) == null) continue;
            Channel c = new Channel();
            c.streamId = callString(o, "getStream_id");
            c.name = pattern.matcher(callString(o, "getName")).replaceAll(" ");
            c.number = callString(o, "getNum");
            c.logoUrl = callString(o, "getStream_icon");
            c.categoryId = callString(o, "getCategory_id");
            c.apiUrl = api;
            c.id = server + "live/" + user + "/" + pass + "/" + c.streamId + ".ts";
            out.add(c);
        }
        return out;
    }

    /** Calls a public no-argument method of the host's (obfuscated) classes. */
    public static Object callMethod(Object o, String name) throws Exception {
        Method m = o.getClass().getMethod(name);
        return m.invoke(o);
    }

    /** A getter's value as text; "" when it is null or missing. */
    public static String callString(Object o, String name) {
        try {
            Object v = callMethod(o, name);
            return v == null ? "" : String.valueOf(v).trim();
        } catch (Throwable e) {
            return "";
        }
    }

    static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
