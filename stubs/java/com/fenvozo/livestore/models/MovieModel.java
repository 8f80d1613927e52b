// Host app stand-in: the host's movie model (com.fenvozo.livestore.models.MovieModel), fields named as
// the provider's Xtream JSON (get_vod_streams) names them, plus the host's favourite flag.
package com.fenvozo.livestore.models;

public class MovieModel {
    private String num;
    private String name;
    private String stream_id;
    private String stream_icon;
    private String rating;
    private String year;
    private String added;
    private String category_id;
    private String container_extension;
    private String youtube_trailer;
    private boolean is_favorite;

    public String getNum() { return num; }
    public String getName() { return name; }
    public String getStream_id() { return stream_id; }
    public String getStream_icon() { return stream_icon; }
    public String getRating() { return rating; }
    public String getYear() { return year; }
    public String getAdded() { return added; }
    public String getCategory_id() { return category_id; }
    public String getContainer_extension() { return container_extension; }
    public String getYoutube_trailer() { return youtube_trailer; }
    public boolean isIs_favorite() { return is_favorite; }
    public void setIs_favorite(boolean v) { is_favorite = v; }
}
