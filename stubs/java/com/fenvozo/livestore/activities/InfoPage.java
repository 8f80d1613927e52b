// Host app stand-in: the layout shared by the host's movie and series pages (MovieInfoActivity,
// SeriesInfoActivity): title, year, and the button row btn_play, btn_trailer, btn_more_sources (with
// txt_more_sources), btn_fav. The item comes from the host's store by id (extra "id"), else its
// first; with an empty store the page downloads the list from the provider.
package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlano.iboaio.MoreSources;
import com.ttvplus.tv.R;

import java.util.List;

import io.realm.d0;
import retrofit2.Call;

public abstract class InfoPage<T> extends Activity {
    TextView name, year, fav;

    abstract Class<T> model();

    abstract String id(T item);

    abstract Call<List<T>> download(s2.a api, String user, String pass);

    /** Keeps the item in the page's typed field and shows it. */
    abstract void show(T item);

    abstract String favKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 24, 32, 24);
        root.setBackgroundColor(0xFF101018);
        name = HomeActivity.text(root, "");
        name.setId(R.id.txt_name);
        name.setTextSize(24);
        year = HomeActivity.text(root, "");
        year.setId(R.id.txt_year);
        LinearLayout buttons = HomeActivity.row(root);
        HomeActivity.button(buttons, "Play", v -> Toast.makeText(this, "Playing " + name.getText(), Toast.LENGTH_SHORT).show())
                .setId(R.id.btn_play);
        HomeActivity.button(buttons, "Trailer", v -> Toast.makeText(this, "No trailer", Toast.LENGTH_SHORT).show())
                .setId(R.id.btn_trailer);
        HomeActivity.text((LinearLayout) HomeActivity.item(buttons, R.id.btn_more_sources, ""), "").setId(R.id.txt_more_sources);
        fav = HomeActivity.button(buttons, "Add to Favorites", v -> toggleFav());
        fav.setId(R.id.btn_fav);
        setContentView(root);
        final String want = getIntent().getStringExtra("id");
        T found = null;
        for (T item : d0.G().S(model()).d()) if (found == null || String.valueOf(id(item)).equals(want)) found = item;
        if (found != null) {
            show(found);
            return;
        }
        final SharedPreferences p = getSharedPreferences("PREF", MODE_PRIVATE);
        new Thread(() -> {
            try {
                List<T> items = download(s2.d.a(p.getString("server_url", "")), p.getString("user_name", ""), p.getString("password", "")).execute().body();
                T pick = null;
                if (items != null) for (T item : items) if (pick == null || String.valueOf(id(item)).equals(want)) pick = item;
                final T shown = pick;
                if (shown != null) runOnUiThread(() -> show(shown));
            } catch (Exception e) {
                android.util.Log.e("InfoPage", "download", e);
            }
        }).start();
    }

    void toggleFav() {
        T item = (T) MoreSources.findFieldOfType(this, model().getSimpleName());
        if (item == null) return;
        boolean on = !new p2.b(this).ids(favKey()).contains(id(item));
        p2.b.favorite(this, favKey(), id(item), on);
        fav.setText(on ? "Remove from Favorites" : "Add to Favorites");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return MoreSources.onKey(this, event) || super.dispatchKeyEvent(event);
    }
}
