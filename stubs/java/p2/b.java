// Host app stand-in: the host's preferences store (obfuscated p2.b) over its SharedPreferences "PREF":
// the account, categories, app info, positions, favourite ids, recent channels and resume lists (JSON
// values), and the live channels of its store (io.realm.d0).
package p2;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.ResumeModel;
import com.fenvozo.livestore.models.ResumeSeriesModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import io.realm.d0;

public class b {
    static final Gson gson = new Gson();
    protected final Context context;
    protected final SharedPreferences p;

    public b(Context context) {
        this.context = context;
        this.p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    public SharedPreferences p() {
        return p;
    }

    <T> List<T> list(String key, Type type) {
        List<T> l = gson.fromJson(p.getString(key, "[]"), type);
        return l == null ? new ArrayList<>() : l;
    }

    public List<String> ids(String key) {
        return list(key, new TypeToken<List<String>>() {}.getType());
    }

    /** Live categories as the provider sent them. */
    public List<CategoryModel> a() {
        return list("live_categories", new TypeToken<List<CategoryModel>>() {}.getType());
    }

    /** Live categories for the live screen (m2.p.a turns them into its list). */
    public List<CategoryModel> j() {
        return a();
    }

    public void W(List<CategoryModel> cats) {
        p.edit().putString("live_categories", gson.toJson(cats)).apply();
    }

    /** The live channels of the store. */
    public List<EPGChannel> l() {
        return d0.G().S(EPGChannel.class).d();
    }

    public List<String> s() { return ids("fav_live"); }
    public List<String> R() { return ids("fav_vod"); }
    public List<String> F() { return ids("fav_series"); }
    public List<String> t() { return ids("recent_live"); }

    public List<ResumeModel> D() {
        return list("resume_vod", new TypeToken<List<ResumeModel>>() {}.getType());
    }

    public List<ResumeSeriesModel> C() {
        return list("resume_series", new TypeToken<List<ResumeSeriesModel>>() {}.getType());
    }

    /** Adds or removes one id of a favourite list ("fav_live", "fav_vod", "fav_series"). */
    public static void favorite(Context ctx, String key, String id, boolean on) {
        b s = new b(ctx);
        List<String> l = s.ids(key);
        l.remove(id);
        if (on) l.add(id);
        s.p.edit().putString(key, gson.toJson(l)).commit();
    }

    /** Time of the last playlist check, in seconds. */
    public void b0(long seconds) { p.edit().putLong("last_check_time", seconds).commit(); }

    public void U(int categoryPos) { p.edit().putInt("category_pos", categoryPos).commit(); }
    public void V(int channelPos) { p.edit().putInt("channel_pos", channelPos).commit(); }

    /** Parental control on: locked categories' channels are left out. */
    public boolean i() { return p.getBoolean("is_allow_parent", true); }

    /** Live channel sort: 0 provider order, 1 A-Z, 2 Z-A. */
    public int u() { return p.getInt("live_sort", 0); }

    public AppInfoModel appInfo() {
        return gson.fromJson(p.getString("app_info", "null"), AppInfoModel.class);
    }
}
