package com.fenvozo.glass;

/** One channel offered for an event, with the reason it was found. */
public class ChannelMatch {
  public String name;
  public String streamId;
  public String categoryName;
  public String categoryId;
  public int score;
  /** "LIVE on guide: …", "Guide HH:MM: …", "Event channel", "Broadcaster · …", or null. */
  public String reason;
  /** What the channel's guide shows now; null when unknown. */
  public String nowPlaying;

  public ChannelMatch(String name, String streamId, String categoryName, int score) {
    this.name = name;
    this.streamId = streamId;
    this.categoryName = categoryName;
    this.score = score;
  }

  /** Second line of the row: the reason, then what plays now, else the category. */
  public String getDetail() {
    StringBuilder b = new StringBuilder();
    if (reason != null && !reason.isEmpty()) b.append(reason);
    if (nowPlaying != null && !nowPlaying.isEmpty()) {
      if (b.length() > 0) b.append("  \u00b7  ");
      b.append("Now: ").append(nowPlaying);
    }
    if (b.length() == 0 && categoryName != null) b.append(categoryName);
    return b.toString();
  }

  @Override public String toString() {
    return name;
  }
}
