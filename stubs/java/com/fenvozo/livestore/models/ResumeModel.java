// Host app stand-in: the host's movie resume entry (com.fenvozo.livestore.models.ResumeModel): where
// playback of a movie stopped, kept in the host's prefs and store.
package com.fenvozo.livestore.models;

public class ResumeModel {
    private String stream_id;
    private String name;
    private long position;
    private long duration;

    public String getStream_id() { return stream_id; }
    public String getName() { return name; }
    public long getPosition() { return position; }
    public long getDuration() { return duration; }
}
