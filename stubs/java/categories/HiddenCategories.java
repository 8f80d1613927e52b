// Host app stand-in: the host's hidden live categories store (categories.HiddenCategories): the ids
// the user hid, kept per user in its "PREF" preferences as a JSON array.
package categories;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.List;

public final class HiddenCategories {
    private HiddenCategories() {
    }

    public static void save(List<String> ids, Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        p.edit().putString("invisible_live_categories" + p.getString("user_id", ""), new JSONArray(ids).toString()).commit();
    }
}
