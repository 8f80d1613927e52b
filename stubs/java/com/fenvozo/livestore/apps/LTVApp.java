// Host app stand-in: the host's Application class (com.fenvozo.livestore.apps.LTVApp): the account
// login, the store configuration (io.realm.k0) and the live categories its live screen shows (r).
package com.fenvozo.livestore.apps;

import android.app.Application;
import android.content.Context;

import com.fenvozo.livestore.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

import io.realm.d0;
import io.realm.k0;

public class LTVApp extends Application {
    /** The live categories as the live screen lists them; built by m2.p.a. */
    public static List<CategoryModel> r = new ArrayList<>();
    public static k0 config = new k0("default.realm");
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    /** Stores the account in "PREF" the way the host's login does, and starts from an empty store. */
    public static void login(Context ctx, String serverUrl, String user, String pass) {
        context = ctx.getApplicationContext();
        String server = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putString("server_url", server)
                .putString("user_name", user)
                .putString("password", pass)
                .putString("user_id", user)
                .putBoolean("is_login", true)
                .commit();
        new p2.DeviceMac(ctx).address();
        d0.O(config).deleteAll();
        r = new ArrayList<>();
    }
}
