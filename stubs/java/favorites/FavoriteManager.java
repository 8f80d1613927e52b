// Host app stand-in: the host's live-channel favourites manager (favorites.FavoriteManager). A channel
// is a favourite by name: its rows in the host's store (io.realm.d0) carry the flag, and the ids are
// kept in "PREF" (p2.b "fav_live") so a playlist reload can mark them again.
package favorites;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.EPGChannel;

import java.util.ArrayList;
import java.util.List;

import io.realm.d0;

public final class FavoriteManager {
    private static final FavoriteManager instance = new FavoriteManager();

    public static FavoriteManager getInstance() {
        return instance;
    }

    static String norm(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    public boolean isFavorite(String name) {
        String n = norm(name);
        for (EPGChannel c : d0.G().S(EPGChannel.class).d())
            if (c.isIs_favorite() && n.equals(norm(c.getName()))) return true;
        return false;
    }

    public void setFavorite(String name, final boolean on, final FavoriteCallback cb) {
        final String n = norm(name);
        final List<String> ids = new ArrayList<>();
        d0.G().M(realm -> {
            for (EPGChannel c : realm.rows(EPGChannel.class)) {
                if (!n.equals(norm(c.getName()))) continue;
                c.setIs_favorite(on);
                ids.add(c.getStream_id());
            }
        });
        Context ctx = LTVApp.context;
        if (ctx != null) for (String id : ids) p2.b.favorite(ctx, "fav_live", id, on);
        if (cb != null) new Handler(Looper.getMainLooper()).post(cb::onComplete);
    }
}
