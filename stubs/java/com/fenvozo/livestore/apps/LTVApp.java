// Host app stand-in: the host's Application class (com.fenvozo.livestore.apps.LTVApp): the account
// login with its first playlist load and the app info it keeps, the store configuration (io.realm.k0)
// and the live categories its live screen shows (r).
package com.fenvozo.livestore.apps;

import android.app.Application;
import android.content.Context;

import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import io.realm.d0;
import io.realm.k0;
import retrofit2.Response;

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
        load(ctx, server, user, pass);
        appInfo(ctx, server);
    }

    /** The app info the host's backend gives after a login (expiry date, switches), kept as JSON in "PREF". */
    static void appInfo(Context ctx, String server) {
        try {
            AppInfoModel info = s2.d.a(server).appInfo(new p2.DeviceMac(ctx).address()).execute().body();
            if (info != null) ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                    .putString("app_info", new Gson().toJson(info)).commit();
        } catch (Exception e) {
            android.util.Log.e("LTVApp", "app info", e);
        }
    }

    /** The host's first playlist load after a login: categories, then the three lists into the store. */
    static void load(Context ctx, String server, String user, String pass) {
        try {
            s2.a api = s2.d.a(server);
            List<CategoryModel> cats = api.c(user, pass).execute().body();
            if (cats != null) new p2.b(ctx).W(cats);
            final Response<?>[] lists = {api.j(user, pass).execute(), api.i(user, pass).execute(), api.k(user, pass).execute()};
            final int[] types = {1, 3, 0};
            d0.O(config).M(realm -> {
                for (int i = 0; i < lists.length; i++) if (lists[i].isSuccessful()) new m2.m(lists[i], types[i]).g(realm);
            });
        } catch (Exception e) {
            android.util.Log.e("LTVApp", "playlist load", e);
        }
    }
}
