package com.lanlano.buffer;

import java.util.ArrayList;

/**
 * An external subtitle file (SRT or WebVTT) as timed cues. at(ms) gives the text showing at a
 * playback position, lines joined with <br> for Html.fromHtml, or null between cues.
 */
public final class SubtitleTrack {
    private final ArrayList<long[]> times = new ArrayList<>();
    private final ArrayList<String> texts = new ArrayList<>();

    // Cue numbers, the WEBVTT header and NOTE blocks have no "-->" line and are skipped, as are cues
    // with unreadable times. Cue settings after the end time are ignored.
    public static SubtitleTrack parse(String text) {
        SubtitleTrack track = new SubtitleTrack();
        String[] lines = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            int arrow = lines[i].indexOf("-->");
            if (arrow < 0) continue;
            StringBuilder sb = new StringBuilder();
            int j = i + 1;
            for (; j < lines.length && !lines[j].trim().isEmpty(); j++) {
                if (sb.length() > 0) sb.append("<br>");
                sb.append(lines[j].trim());
            }
            try {
                long start = time(lines[i].substring(0, arrow));
                long end = time(lines[i].substring(arrow + 3).trim().split("\\s+")[0]);
                track.times.add(new long[]{start, end});
                track.texts.add(sb.toString());
            } catch (RuntimeException ignored) { }
            i = j;
        }
        return track;
    }

    // "01:02:03,456" (SRT) or "01:02:03.456" / "02:03.456" (WebVTT) in milliseconds.
    static long time(String s) {
        String[] p = s.trim().replace(',', '.').split(":");
        long t = 0;
        for (int i = 0; i < p.length - 1; i++) t = t * 60 + Long.parseLong(p[i]);
        String[] sec = p[p.length - 1].split("\\.");
        long ms = sec.length > 1 ? Long.parseLong((sec[1] + "00").substring(0, 3)) : 0;
        return (t * 60 + Long.parseLong(sec[0])) * 1000 + ms;
    }

    public String at(long ms) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times.size(); i++) {
            long[] t = times.get(i);
            if (ms >= t[0] && ms < t[1] && !texts.get(i).isEmpty()) {
                if (sb.length() > 0) sb.append("<br>");
                sb.append(texts.get(i));
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
