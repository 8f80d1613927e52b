// Host app stand-in: the host's live category list builder (obfuscated m2.p): the fixed rows (all,
// favourites, recently watched) and the provider's categories without the user's hidden ones, in the
// add-on's saved order (com.lanlano.iboaio.CatOrder), kept as LTVApp.r.
package m2;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.lanlano.iboaio.CatOrder;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class p {
    private p() {
    }

    public static List<CategoryModel> a(List<CategoryModel> cats, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        HashSet<String> hidden = new HashSet<>();
        try {
            JSONArray h = new JSONArray(prefs.getString("invisible_live_categories" + prefs.getString("user_id", ""), "[]"));
            for (int i = 0; i < h.length(); i++) hidden.add(h.optString(i));
        } catch (Exception ignored) {
        }
        List<CategoryModel> out = new ArrayList<>();
        out.add(new CategoryModel("all_id", "All channels"));
        out.add(new CategoryModel("fav_id", "Favorites"));
        out.add(new CategoryModel("resume_id", "Recently watched"));
        if (cats != null) for (CategoryModel c : cats) if (!hidden.contains(c.getId())) out.add(c);
        out = CatOrder.apply(prefs, out);
        LTVApp.r = out;
        return out;
    }
}
