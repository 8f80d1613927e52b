// Host app stand-in: the host's series page (com.fenvozo.livestore.activities.SeriesInfoActivity); the
// add-on's More Sources button is attached to it and its keys go through MoreSources.onKey.
package com.fenvozo.livestore.activities;

import com.fenvozo.livestore.models.SeriesModel;
import com.lanlano.iboaio.MoreSources;

public class SeriesInfoActivity extends InfoPage<SeriesModel> {
    SeriesModel series;

    @Override Class<SeriesModel> model() { return SeriesModel.class; }
    @Override String id(SeriesModel m) { return m.getSeries_id(); }
    @Override String favKey() { return "fav_series"; }
    @Override String trailer(SeriesModel m) { return m.getYoutube_trailer(); }

    @Override
    void show(SeriesModel m) {
        series = m;
        name.setText(m.getName());
        year.setText(m.getReleaseDate() == null ? "" : m.getReleaseDate());
        MoreSources.attachSeries(this);
    }
}
