// Host app stand-in: the host's movie resume writer (obfuscated m2.a), a store transaction action:
// stores one resume entry, replacing the one of the same movie.
package m2;

import com.fenvozo.livestore.models.ResumeModel;

import java.util.List;

import io.realm.d0;

public class a implements d0.a {
    final ResumeModel resume;
    final int type;

    public a(ResumeModel resume, int type) {
        this.resume = resume;
        this.type = type;
    }

    @Override
    public void g(d0 realm) {
        List<ResumeModel> rows = realm.rows(ResumeModel.class);
        rows.removeIf(r -> String.valueOf(r.getStream_id()).equals(resume.getStream_id()));
        rows.add(resume);
    }
}
