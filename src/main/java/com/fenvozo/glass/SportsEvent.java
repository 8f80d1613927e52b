package com.fenvozo.glass;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** One event of the sports screen: its title, teams, start and declared broadcasters. */
public class SportsEvent {
  public String strEvent;
  public String strHomeTeam;
  public String strAwayTeam;
  /** Start in epoch seconds; 0 when unknown. */
  public long startEpoch;
  /** Broadcaster names the event lists; may be null. */
  public List<String> channels;

  /** The start in the device's time zone, e.g. "Sat 20:00"; "" when unknown. */
  public String getLocalTime() {
    if (startEpoch <= 0) return "";
    return new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(new Date(startEpoch * 1000L));
  }
}
