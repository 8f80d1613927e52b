// Host app stand-in: the host's series model (com.fenvozo.livestore.models.SeriesModel), fields named as
// the provider's Xtream JSON (get_series) names them, plus the host's favourite flag.
package com.fenvozo.livestore.models;

public class SeriesModel {
    private String num;
    private String name;
    private String series_id;
    private String cover;
    private String plot;
    private String releaseDate;
    private String last_modified;
    private String rating;
    private String category_id;
    private String youtube_trailer;
    private boolean is_favorite;

    public String getNum() { return num; }
    public String getName() { return name; }
    public String getYoutube_trailer() { return youtube_trailer; }
    public String getSeries_id() { return series_id; }
    public String getCover() { return cover; }
    public String getPlot() { return plot; }
    public String getReleaseDate() { return releaseDate; }
    public String getLast_modified() { return last_modified; }
    public String getRating() { return rating; }
    public String getCategory_id() { return category_id; }
    public boolean isIs_favorite() { return is_favorite; }
    public void setIs_favorite(boolean v) { is_favorite = v; }
}
