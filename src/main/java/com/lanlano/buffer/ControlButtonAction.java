/*
 * Dispatches one player button by kind to a PlayerActivity action. For the subtitle and audio
 * buttons it builds a single-choice dialog from the activity's track lists. The subtitle rows are
 * laid out as Off, then embedded tracks, then the panel's tracks, so a chosen index maps back to a
 * track.
 */
package com.lanlano.buffer;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.lanlano.discover.PlayerActivity;
import com.lanlano.iboaio.DiscoverPlayer;

import java.util.ArrayList;

/**
 * The player's control buttons by kind: 0 restart, 1 rewind 10 s, 2 play/pause, 3 forward 30 s,
 * 4 the subtitles dialog (off, embedded tracks, the panel's tracks), 5 the audio track dialog.
 */
public final class ControlButtonAction implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int kind;

    public ControlButtonAction(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        PlayerActivity a = activity;
        switch (kind) {
            case 0:
                // Restart does nothing until the player is ready, and the progress display is
                // refreshed right after the seek.
                if (!a.isReady) return;
                a.pendingSeekMs = -1;
                a.player.a(0);
                a.updateProgress();
                return;
            case 1: a.seekBy(-10000); return;
            case 2: a.togglePlayPause(); return;
            case 3: a.seekBy(30000); return;
            case 4: subtitles(a); return;
            default: audio(a);
        }
    }

    /**
     * Index of the first track whose group flag at its own index is set, or -1; a checked index of
     * -1 leaves no dialog row checked.
     */
    static int selected(ArrayList tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            TrackOption t = (TrackOption) tracks.get(i);
            if (t.group.e[t.index]) return i;
        }
        return -1;
    }

    static void subtitles(PlayerActivity a) {
        final ArrayList embedded = a.listTracks(3);
        ArrayList<String> names = new ArrayList<>();
        names.add("Off");
        for (Object t : embedded) names.add(((TrackOption) t).label);
        for (Object t : a.subtitleTracks) names.add(DiscoverPlayer.label((String[]) t));
        // Example: 2 embedded tracks, state 2 and subtitleIndex 1 give row 1 + 2 + 1 = 4. In any
        // other non-zero state with no embedded track selected, selected gives -1, and the Off row
        // 0 is checked.
        int checked = a.subtitleState == 0 ? 0
                : a.subtitleState == 2 ? 1 + embedded.size() + a.subtitleIndex : 1 + selected(embedded);
        new AlertDialog.Builder(a).setTitle("Subtitles")
                .setSingleChoiceItems(names.toArray(new String[0]), checked, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        a.resetSubtitles();
                        // Only Off and panel choices are remembered under discover_sub_lang;
                        // picking an embedded track leaves the saved value unchanged.
                        a.getSharedPreferences("discover_resume", Context.MODE_PRIVATE).edit()
                                .putString("discover_sub_lang", "off").apply();
                    } else if (which <= embedded.size()) {
                        a.resetSubtitles();
                        a.selectTrack((TrackOption) embedded.get(which - 1), 3);
                        a.subtitleState = 1;
                        a.updateSubtitleBadge();
                    } else {
                        // Rows past the embedded ones map back to panel tracks: with 2 embedded,
                        // row 4 gives j = 1, and that track's first string is saved as the
                        // language.
                        int j = which - 1 - embedded.size();
                        a.getSharedPreferences("discover_resume", Context.MODE_PRIVATE).edit()
                                .putString("discover_sub_lang", ((String[]) a.subtitleTracks.get(j))[0]).apply();
                        a.selectSubtitle(j);
                    }
                }).show();
    }

    static void audio(PlayerActivity a) {
        final ArrayList tracks = a.listTracks(1);
        // Without audio tracks a toast replaces the dialog.
        if (tracks.isEmpty()) {
            Toast.makeText(a, "No audio tracks", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[tracks.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((TrackOption) tracks.get(i)).label;
        new AlertDialog.Builder(a).setTitle("Audio")
                .setSingleChoiceItems(names, selected(tracks), (dialog, which) -> {
                    dialog.dismiss();
                    a.selectTrack((TrackOption) tracks.get(which), 1);
                }).show();
    }
}
