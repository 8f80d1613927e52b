// Host app stand-in: the layout shared by the host's movie and series pages (MovieInfoActivity,
// SeriesInfoActivity): title, year, and the button row btn_play, btn_trailer (hidden when the title has
// no trailer), btn_more_sources (with txt_more_sources), btn_fav. The item comes from the host's store
// by id (extra "id"), else its first.
package com.fenvozo.livestore.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlano.iboaio.MoreSources;
import com.ttvplus.tv.R;

import io.realm.d0;

public abstract class InfoPage<T> extends Activity {
    TextView name, year, fav;

    abstract Class<T> model();

    abstract String id(T item);

    /** Keeps the item in the page's typed field and shows it. */
    abstract void show(T item);

    abstract String favKey();

    abstract String trailer(T item);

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
        HomeActivity.button(buttons, "Trailer", v -> Toast.makeText(this, "Trailer of " + name.getText(), Toast.LENGTH_SHORT).show())
                .setId(R.id.btn_trailer);
        ((LinearLayout) HomeActivity.item(buttons, R.id.btn_more_sources, "")).getChildAt(0).setId(R.id.txt_more_sources);
        fav = HomeActivity.button(buttons, "Add to Favorites", v -> toggleFav());
        fav.setId(R.id.btn_fav);
        setContentView(root);
        final String want = getIntent().getStringExtra("id");
        T found = null;
        for (T item : d0.G().S(model()).d()) if (found == null || String.valueOf(id(item)).equals(want)) found = item;
        if (found == null) return;
        String trailer = trailer(found);
        findViewById(R.id.btn_trailer).setVisibility(trailer == null || trailer.isEmpty() ? View.GONE : View.VISIBLE);
        show(found);
        fav.setText(new p2.b(this).ids(favKey()).contains(id(found)) ? "Remove from Favorites" : "Add to Favorites");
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
