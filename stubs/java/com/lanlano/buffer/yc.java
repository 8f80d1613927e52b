// Stand-in for the host app's player engine (obfuscated `yc`, an ExoPlayer-style player). It renders
// nothing: it opens the source URL over HTTP with the user agent and headers it was given and reads the
// stream's plain-text header, lines anywhere in the first 64 KB: `duration=MS`, `video=WxH`,
// `audio=LANG,LANG`, `text=LANG`, `cue=LANG START_MS END_MS TEXT` (the server stand-in puts
// stubs/data/stream.txt in its MP4 streams). It reports buffering (2), ready (3), ended (4) and errors
// (a bad HTTP status as Da.Http in the cause), advances the position with the clock, seeks, pauses,
// lists the tracks and sends the selected text track's lines as cues. The first audio track plays
// unless one is chosen.
package com.lanlano.buffer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

public class yc extends A5 implements h1_2 {
    public final tn Z = new tn();
    public final zt n = new zt();
    public final Object a = new au();
    public final ui l = new ui();
    public final b2_2 x = new b2_2(), w = x;
    public final fa h = new fa();
    public boolean X, N;
    public SurfaceHolder M;
    public k0_2 R;
    public long b0;
    public final SurfaceHolder.Callback u = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) { }
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
        public void surfaceDestroyed(SurfaceHolder holder) { }
    };

    final Handler main = new Handler(Looper.getMainLooper());
    final Runnable tick = this::step;
    final ArrayList<su> groups = new ArrayList<>();
    final ArrayList<String[]> cues = new ArrayList<>();
    j3_2 source;
    int state = 1, gen;
    boolean play;
    long pos, at, dur = -9223372036854775807L;
    String shown = "";

    /**
     * The builder is ignored here, whereas a player built by the real engine takes its settings
     * from it.
     */
    public yc(oc builder) {
    }

    public void D() { }
    public void u() { }
    public void z(Surface surface) { }
    public void r(int width, int height) { }
    public void v(int trackType, int messageType, Object payload) { }
    public void A(int focusResult, int reason, boolean playWhenReady) { }
    public int f() { return 0; }
    public boolean o() { return false; }
    public boolean l() { return play; }
    public int m() { return state; }
    public long k() { return dur; }

    public long g() {
        long p = state == 3 && play ? pos + SystemClock.elapsedRealtime() - at : pos;
        return dur > 0 ? Math.min(p, dur) : p;
    }

    @Override public long g_4() { return g(); }

    @Override public void w(j3_2 s) {
        source = s;
        gen++;
        pos = 0;
        state = 1;
    }

    @Override public void s() {
        if (source == null || state != 1) return;
        final int g = ++gen;
        final j3_2 s = source;
        state(2);
        new Thread(() -> load(g, s), "engine").start();
    }

    @Override public void x(boolean p) {
        if (p == play) return;
        pos = g();
        at = SystemClock.elapsedRealtime();
        play = p;
        each(i -> i.onPlayWhenReadyChanged(p, 1));
        if (state == 3) each(i -> i.onIsPlayingChanged(p));
        step();
    }

    @Override public void a(long ms) {
        pos = Math.max(0, dur > 0 ? Math.min(ms, dur) : ms);
        at = SystemClock.elapsedRealtime();
        // Leaving the ended state by seeking goes straight to ready here, where ExoPlayer passes
        // through buffering first.
        if (state == 4) state(3);
        step();
    }

    public void t() {
        X = true;
        gen++;
        main.removeCallbacks(tick);
    }

    public void y(y9 params) {
        h.params = params;
        select();
        shown = "";
        step();
    }

    void each(Consumer<Ia> event) {
        for (Ia i : new ArrayList<>(l.all)) event.accept(i);
    }

    void state(int s) {
        state = s;
        each(i -> i.onPlaybackStateChanged(s));
    }

    // Runs on a worker thread: one HTTP GET of the source, then the answer goes to the main thread.
    void load(int g, j3_2 s) {
        Da err = null;
        String body = null;
        try {
            e9_2 f = (e9_2) s.data.b;
            HttpURLConnection c = (HttpURLConnection) new URL(s.item.b.a.toString()).openConnection();
            c.setConnectTimeout(f.a);
            c.setReadTimeout(f.b);
            c.setRequestProperty("User-Agent", f.e);
            for (Object e : ((Map) ((t0) f.d).h).entrySet())
                c.setRequestProperty(String.valueOf(((Map.Entry) e).getKey()), String.valueOf(((Map.Entry) e).getValue()));
            int code = c.getResponseCode();
            if (code / 100 != 2) err = new Da(2004, new Da.Http(code));
            else try (InputStream in = c.getInputStream()) {
                body = new String(in.readNBytes(65536), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            err = new Da(2001, e);
        }
        final Da fe = err;
        final String fb = body;
        main.post(() -> {
            if (g != gen || X) return;
            if (fe != null) {
                state(1);
                each(i -> i.onPlayerErrorChanged(fe));
                each(i -> i.onPlayerError(fe));
            } else ready(fb);
        });
    }

    void ready(String body) {
        groups.clear();
        cues.clear();
        dur = -9223372036854775807L;
        int vw = 0, vh = 0;
        for (String line : body.split("\n")) {
            String[] kv = line.trim().split("=", 2);
            if (kv.length < 2) continue;
            try {
                switch (kv[0]) {
                    case "duration": dur = Long.parseLong(kv[1].trim()); break;
                    case "video": vw = Integer.parseInt(kv[1].split("x")[0].trim()); vh = Integer.parseInt(kv[1].split("x")[1].trim()); break;
                    case "audio":
                    case "text":
                        for (String lang : kv[1].split(","))
                            groups.add(new su(new iu(kv[0].equals("audio") ? 1 : 3, new ce[]{new ce(String.valueOf(groups.size()), lang.trim())})));
                        break;
                    case "cue":
                        String[] c = kv[1].split(" ", 4);
                        if (Long.parseLong(c[1]) <= Long.parseLong(c[2]) && !c[3].isEmpty()) cues.add(c);
                        break;
                }
            } catch (RuntimeException ignored) { }
        }
        Z.a.empty = false;
        Z.i.j = new tu(new xh(new ArrayList<Object>(groups)));
        select();
        each(i -> i.onTracksChanged(new Rd()));
        final Be size = new Be(vw, vh);
        if (vw > 0) each(i -> i.onVideoSizeChanged(size));
        at = SystemClock.elapsedRealtime();
        state(3);
        if (play && state == 3) each(i -> i.onIsPlayingChanged(true));
        step();
    }

    // Marks the playing tracks: overrides and disabled types from the parameters, else the first audio.
    void select() {
        y9 p = h.params;
        boolean audio = false;
        for (su g : groups) {
            int type = g.b.c;
            boolean over = false;
            for (Object k : p.p.keySet()) over |= ((iu) k).c == type;
            // Without an override for their type, text groups stay off here, whereas ExoPlayer's
            // default selector may pick a text track by its flags or preferred language.
            boolean on = !p.q.contains(type) && (over ? p.p.containsKey(g.b) : type == 1 && !audio);
            g.e[0] = on;
            audio |= on && type == 1;
        }
    }

    // Ends playback at the duration, keeps the buffered position ahead, sends the current cues.
    void step() {
        main.removeCallbacks(tick);
        if (X || state != 3) return;
        long now = g();
        // The buffered position is made up rather than loaded: at 5000 ms with duration 30000 it
        // is min(30000, 65000) ms, stored as 30,000,000 microseconds.
        Z.q = (dur > 0 ? Math.min(dur, now + 60000) : now) * 1000;
        if (dur > 0 && now >= dur && play) {
            pos = dur;
            each(i -> i.onIsPlayingChanged(false));
            state(4);
            return;
        }
        ArrayList<Object> on = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (su g : groups)
            if (g.b.c == 3 && g.e[0])
                for (String[] c : cues)
                    if (c[0].equals(g.b.d[0].d) && now >= Long.parseLong(c[1]) && now < Long.parseLong(c[2])) {
                        on.add(new K2(c[3]));
                        text.append(c[3]).append('\n');
                    }
        if (!text.toString().equals(shown)) {
            shown = text.toString();
            final L2 group = new L2(new xh(on));
            each(i -> i.onCues(group));
        }
        // Cues and the end of playback are checked only on this 200 ms tick, so either can be
        // reported up to that late.
        main.postDelayed(tick, 200);
    }
}
