// Host app stand-in: the host's live channel model (com.fenvozo.livestore.models.EPGChannel), fields
// named as the provider's Xtream JSON (get_live_streams) names them, plus the host's own flags.
package com.fenvozo.livestore.models;

public class EPGChannel {
    private String num;
    private String name;
    private String stream_id;
    private String stream_icon;
    private String epg_channel_id;
    private String category_id;
    private String category_name;
    private String added;
    private boolean is_favorite;
    private boolean is_recent;

    public String getNum() { return num; }
    public String getName() { return name; }
    public String getStream_id() { return stream_id; }
    public String getStream_icon() { return stream_icon; }
    public String getEpg_channel_id() { return epg_channel_id; }
    public String getCategory_id() { return category_id; }
    public String getCategory_name() { return category_name; }
    public void setCategory_name(String v) { category_name = v; }
    public String getAdded() { return added; }
    public boolean isIs_favorite() { return is_favorite; }
    public void setIs_favorite(boolean v) { is_favorite = v; }
    public boolean isIs_recent() { return is_recent; }
    public void setIs_recent(boolean v) { is_recent = v; }
}
