// Host app stand-in: the host's list writer (obfuscated m2.m), a store transaction action: replaces the
// stored list of one type with a downloaded one (1 live EPGChannel, 3 vod MovieModel, 0 series
// SeriesModel); live channels get their category's name. Movie and series resume rows go with their
// list; m2.a and m2.d write them back.
package m2;

import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.ResumeModel;
import com.fenvozo.livestore.models.ResumeSeriesModel;
import com.fenvozo.livestore.models.SeriesModel;

import java.util.List;

import io.realm.d0;
import retrofit2.Response;

public class m implements d0.a {
    final Response<?> response;
    final int type;

    public m(Response response, int type) {
        this.response = response;
        this.type = type;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void g(d0 realm) {
        Class<?> clz = type == 1 ? EPGChannel.class : type == 3 ? MovieModel.class : SeriesModel.class;
        if (type == 3) realm.rows(ResumeModel.class).clear();
        if (type == 0) realm.rows(ResumeSeriesModel.class).clear();
        List rows = realm.rows(clz);
        rows.clear();
        rows.addAll((List) response.body());
        if (type != 1 || com.fenvozo.livestore.apps.LTVApp.context == null) return;
        // Live channels keep their category's name, from the categories the login stored.
        java.util.Map<String, String> names = new java.util.HashMap<>();
        for (CategoryModel c : new p2.b(com.fenvozo.livestore.apps.LTVApp.context).a()) names.put(c.getId(), c.getName());
        for (EPGChannel c : (List<EPGChannel>) rows) c.setCategory_name(names.get(c.getCategory_id()));
    }
}
