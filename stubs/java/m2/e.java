// Host app stand-in: the host's recent-channel writer (obfuscated m2.e), a store transaction action:
// marks the stored live channel with an id as recently watched.
package m2;

import com.fenvozo.livestore.models.EPGChannel;

import io.realm.d0;

public class e implements d0.a {
    final String id;
    final int type;

    public e(String id, int type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public void g(d0 realm) {
        for (EPGChannel c : realm.rows(EPGChannel.class)) if (id.equals(c.getStream_id())) c.setIs_recent(true);
    }
}
