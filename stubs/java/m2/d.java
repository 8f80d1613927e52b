// Host app stand-in: the host's series resume writer (obfuscated m2.d), a store transaction action:
// stores one resume entry, replacing the one of the same series.
package m2;

import com.fenvozo.livestore.models.ResumeSeriesModel;

import java.util.List;

import io.realm.d0;

public class d implements d0.a {
    final ResumeSeriesModel resume;
    final int type;

    public d(ResumeSeriesModel resume, int type) {
        this.resume = resume;
        this.type = type;
    }

    @Override
    public void g(d0 realm) {
        List<ResumeSeriesModel> rows = realm.rows(ResumeSeriesModel.class);
        rows.removeIf(r -> String.valueOf(r.getSeries_id()).equals(resume.getSeries_id()));
        rows.add(resume);
    }
}
