// Host app stand-in: the host's favourite writer (obfuscated m2.f), a store transaction action: marks
// the stored item with an id as a favourite (type 4 live, 6 vod, 3 series).
package m2;

import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;

import io.realm.d0;

public class f implements d0.a {
    final String id;
    final int type;

    public f(String id, int type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public void g(d0 realm) {
        if (type == 4) {
            for (EPGChannel c : realm.rows(EPGChannel.class)) if (id.equals(c.getStream_id())) c.setIs_favorite(true);
        } else if (type == 6) {
            for (MovieModel c : realm.rows(MovieModel.class)) if (id.equals(c.getStream_id())) c.setIs_favorite(true);
        } else if (type == 3) {
            for (SeriesModel c : realm.rows(SeriesModel.class)) if (id.equals(c.getSeries_id())) c.setIs_favorite(true);
        }
    }
}
