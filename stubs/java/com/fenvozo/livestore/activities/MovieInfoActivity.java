// Host app stand-in: the host's movie page (com.fenvozo.livestore.activities.MovieInfoActivity); the
// add-on's More Sources button is attached to it and its keys go through MoreSources.onKey.
package com.fenvozo.livestore.activities;

import com.fenvozo.livestore.models.MovieModel;
import com.lanlano.iboaio.MoreSources;

public class MovieInfoActivity extends InfoPage<MovieModel> {
    MovieModel movie;

    @Override Class<MovieModel> model() { return MovieModel.class; }
    @Override String id(MovieModel m) { return m.getStream_id(); }
    @Override String favKey() { return "fav_vod"; }
    @Override String trailer(MovieModel m) { return m.getYoutube_trailer(); }

    @Override
    void show(MovieModel m) {
        movie = m;
        name.setText(m.getName());
        year.setText(m.getYear() == null ? "" : m.getYear());
        MoreSources.attachMovie(this);
    }
}
