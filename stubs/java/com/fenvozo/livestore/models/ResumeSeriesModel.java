// Host app stand-in: the host's series resume entry (com.fenvozo.livestore.models.ResumeSeriesModel):
// the episode of a series where playback stopped, kept in the host's prefs and store.
package com.fenvozo.livestore.models;

public class ResumeSeriesModel {
    private String series_id;
    private String episode_id;
    private String name;
    private long position;
    private long duration;

    public String getSeries_id() { return series_id; }
    public String getEpisode_id() { return episode_id; }
    public String getName() { return name; }
    public long getPosition() { return position; }
    public long getDuration() { return duration; }
}
