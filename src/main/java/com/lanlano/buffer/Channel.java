package com.lanlano.buffer;

import java.util.ArrayList;

/**
 * One live channel of the guide. id is the stream address the player opens; apiUrl is the
 * provider's player_api.php base (account included) that the EPG actions are appended to.
 * programmes stays null until its schedule has been loaded.
 */
public final class Channel {
    public String id = "";
    public String name = "";
    public String number = "";
    public String logoUrl = "";
    public String streamId = "";
    public String categoryId = "";
    public String apiUrl = "";
    public ArrayList<Programme> programmes;
}
