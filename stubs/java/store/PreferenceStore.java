// Host app stand-in: the host's preferences store under its readable name (store.PreferenceStore);
// the same "PREF" store as p2.b.
package store;

import android.content.Context;

import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;

import java.util.List;

public class PreferenceStore extends p2.b {
    public PreferenceStore(Context context) {
        super(context);
    }

    public AppInfoModel getAppInfo() {
        return appInfo();
    }

    public String getMacAddress() {
        return new p2.DeviceMac(context).address();
    }

    public List<CategoryModel> getLiveCategories() {
        return a();
    }
}
