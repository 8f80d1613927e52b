/*
 * Full-screen video player screen driven by a TV remote or by touch. onCreate reads the stream
 * URL, resume key, title and optional request headers from the launching intent. It then builds
 * the view tree and the player, installs the recording trust manager and starts playback of the
 * source returned by buildMediaSource. Remote keys pass through dispatchKeyEvent into seekBy,
 * togglePlayPause and the show/hide logic for the controls, which share pendingSeekMs, isReady and
 * two delayed runnables on UiHelper.MAIN. updateProgress redraws the clock, the time labels and
 * the seek bar. The position is saved to SharedPreferences on pause, and onDestroy removes the
 * four runnables it posts before releasing the player.
 */
package com.lanlano.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlano.buffer.ActionClickListener;
import com.lanlano.buffer.ControlButtonAction;
import com.lanlano.buffer.DelayedAction;
import com.lanlano.buffer.ErrorDialogCancelListener;
import com.lanlano.buffer.ErrorDialogClickListener;
import com.lanlano.buffer.IconFocusListener;
import com.lanlano.buffer.Da;
import com.lanlano.buffer.PlayerComponents;
import com.lanlano.buffer.Qd;
import com.lanlano.buffer.RootLayoutListener;
import com.lanlano.buffer.SeekBarFocusListener;
import com.lanlano.buffer.SeekBarView;
import com.lanlano.buffer.SubtitleLoader;
import com.lanlano.buffer.SubtitleTrack;
import com.lanlano.buffer.TouchRelay;
import com.lanlano.buffer.TrackOption;
import com.lanlano.buffer.UiHelper;
import com.lanlano.buffer.a9_2;
import com.lanlano.buffer.al;
import com.lanlano.buffer.au;
import com.lanlano.buffer.b2_2;
import com.lanlano.buffer.b_2;
import com.lanlano.buffer.bu;
import com.lanlano.buffer.c7_2;
import com.lanlano.buffer.ce;
import com.lanlano.buffer.d9_2;
import com.lanlano.buffer.e9_2;
import com.lanlano.buffer.eg;
import com.lanlano.buffer.el;
import com.lanlano.buffer.fa;
import com.lanlano.buffer.ip;
import com.lanlano.buffer.iu;
import com.lanlano.buffer.j3_2;
import com.lanlano.buffer.k7_2;
import com.lanlano.buffer.kn;
import com.lanlano.buffer.lg;
import com.lanlano.buffer.m1_2;
import com.lanlano.buffer.m9;
import com.lanlano.buffer.mw;
import com.lanlano.buffer.n1_2;
import com.lanlano.buffer.n8_2;
import com.lanlano.buffer.nu;
import com.lanlano.buffer.oc;
import com.lanlano.buffer.op;
import com.lanlano.buffer.p1_2;
import com.lanlano.buffer.q8_2;
import com.lanlano.buffer.su;
import com.lanlano.buffer.t0;
import com.lanlano.buffer.tn;
import com.lanlano.buffer.tu;
import com.lanlano.buffer.uf;
import com.lanlano.buffer.ui;
import com.lanlano.buffer.uk;
import com.lanlano.buffer.vh;
import com.lanlano.buffer.vk;
import com.lanlano.buffer.wk;
import com.lanlano.buffer.x9;
import com.lanlano.buffer.xh;
import com.lanlano.buffer.xk;
import com.lanlano.buffer.y4_2;
import com.lanlano.buffer.y9;
import com.lanlano.buffer.yc;
import com.lanlano.buffer.yk;
import com.lanlano.buffer.z8_2;
import com.lanlano.buffer.zt;
import com.lanlano.buffer.zv;
import com.lanlano.iboaio.ContinueWatch;
import com.lanlano.iboaio.DiscoverPlayer;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class PlayerActivity extends Activity {

    // Default HTTPS trust manager that wraps the system one. A host whose chain failed
    // validation is recorded, so the player can retry its stream once; every failure is
    // still rethrown.
    public static final class Tls {
        /**
         * Set only after a context was built and installed, so a failed attempt leaves it false
         * and a later install() call tries again.
         */
        private static boolean installed;
        // Host whose chain last failed validation under the system store.
        // Volatile so the player's worker thread and the thread reading it agree.
        private static volatile String lastFailed;

        // Hosts whose stream was already retried after a chain failure.
        private static final Set<String> retried = Collections.synchronizedSet(new HashSet<String>());

        /**
         * Synchronized so two callers can't both pass the installed check and replace the default
         * factory twice.
         */
        public static synchronized void install() {
            if (installed) return;
            try {
                // tmf.init with a null KeyStore loads the platform's default trust anchors, so the
                // wrapped manager validates exactly as the system would.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                X509TrustManager system = null;
                // If the factory returns more than one X509TrustManager, the last one in the array
                // is the one wrapped.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) system = (X509TrustManager) tm;
                }
                // Without an X509 manager there is nothing to delegate to, so the default factory
                // is left untouched and installed stays false.
                if (system == null) return;
                // Null key managers and a null SecureRandom make SSLContext fall back to its
                // defaults; only the trust side is replaced.
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{ new Tm(system) }, null);
                // Process-wide: every later HttpsURLConnection that uses the default socket
                // factory goes through Tm.
                HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
                installed = true;
            } catch (Exception ignored) {
                // Fall back to the default trust manager.
            }
        }

        // True when an error in a failure chain is a TLS/certificate problem.
        public static boolean isCertError(Throwable t) {
            // Walks the cause chain, so a handshake failure wrapped in I/O or player exceptions is
            // still found; a throwable whose cause is itself ends the loop, because getCause
            // returns null in that case.
            while (t != null) {
                if (t instanceof SSLHandshakeException
                        || t instanceof CertificateException) return true;
                t = t.getCause();
            }
            return false;
        }

        // Marks the host that last failed validation as retried. Returns the host to retry,
        // or null when there is nothing new to retry.
        public static String retryLastFailed() {
            // Reads lastFailed and then clears it, so each recorded failure is handed out at most
            // once.
            String host = lastFailed;
            lastFailed = null;
            if (host == null) return null;
            // retried is never cleared, so a given host is returned only the first time it fails
            // in the process; the second failure of the same host returns null.
            return retried.add(host) ? host : null;
        }

        /**
         * Delegates every check to the system manager and adds no acceptance of its own. The
         * extended overloads only capture the peer host so that a failure can be recorded.
         */
        public static final class Tm extends X509ExtendedTrustManager {
            private final X509TrustManager sys;

            public Tm(X509TrustManager sys) { this.sys = sys; }

            /**
             * Uses the socket- or engine-aware overload when the system manager supports it,
             * because those overloads get the connection context needed for endpoint
             * identification. Otherwise it falls back to the plain two-argument check.
             */
            private void check(X509Certificate[] chain, String authType, String host, Socket socket, SSLEngine engine) throws CertificateException {
                try {
                    if (sys instanceof X509ExtendedTrustManager && socket != null) {
                        ((X509ExtendedTrustManager) sys).checkServerTrusted(chain, authType, socket);
                    } else if (sys instanceof X509ExtendedTrustManager && engine != null) {
                        ((X509ExtendedTrustManager) sys).checkServerTrusted(chain, authType, engine);
                    } else {
                        // Reached when sys is not an extended manager, or when neither a socket
                        // nor an engine was passed.
                        sys.checkServerTrusted(chain, authType);
                    }
                } catch (CertificateException e) {
                    // Every failure is recorded and rethrown.
                    lastFailed = host;
                    // lastFailed may be set to null here when the peer host could not be read;
                    // retryLastFailed then has nothing to return.
                    throw e;
                }
            }

            /**
             * Any failure (not an SSLSocket, no handshake session yet, no peer host) yields null
             * rather than an exception, so a failed host lookup can't mask the real certificate
             * error.
             */
            private static String host(Socket s) {
                try { return ((SSLSocket) s).getHandshakeSession().getPeerHost(); }
                catch (Exception e) { return null; }
            }

            /**
             * Socket overload: the host comes from the handshake session of the socket.
             */
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException { check(chain, authType, host(socket), socket, null); }
            /**
             * Engine overload: the host comes straight from the engine; a null engine gives a null
             * host and the plain check.
             */
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException { check(chain, authType, engine != null ? engine.getPeerHost() : null, null, engine); }
            /**
             * Client-side checks go straight to the plain system check; nothing is recorded for
             * them.
             */
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException { sys.checkClientTrusted(chain, authType); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException { sys.checkClientTrusted(chain, authType); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { sys.checkClientTrusted(chain, authType); }
            /**
             * This two-argument server check bypasses check(), so a failure that arrives through
             * this overload is not recorded in lastFailed.
             */
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { sys.checkServerTrusted(chain, authType); }
            @Override public X509Certificate[] getAcceptedIssuers() { return sys.getAcceptedIssuers(); }
        }
    }

    public static String current;
    // Set by the details screen: the IMDb id whose saved position the next playback resumes (null: from the start).
    public static String resumeImdbId;

    // User-Agents tried in turn when the source rejects a request before playback starts.
    // Index 0 is replaced by a "user-agent" entry from the headers extra when one is given.
    public static final String[] userAgents = {
            "stagefright/1.2 (Linux;Android " + Build.VERSION.RELEASE + ")",
            System.getProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + ")"),
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
    };
    /**
     * Read by buildMediaSource to pick from userAgents; at 0 it prefers customUserAgent when one
     * was supplied.
     */
    public int userAgentIndex = 0;

    public String streamUrl, resumeKey, videoTitle, videoType, imdbId;
    public int seasonNumber, episodeNumber;
    /**
     * Set in onCreate from a headers-JSON key matching "user-agent" in any letter case; it never
     * goes into requestHeaders.
     */
    public String customUserAgent;
    /**
     * Raw map of the extra request headers from the intent, without the user agent.
     * buildMediaSource copies it into the HTTP factory only when it is non-empty.
     */
    public final HashMap requestHeaders = new HashMap();

    /**
     * Created in onCreate and set to null in onDestroy. seekBy, togglePlayPause, updateProgress
     * and seekToResume dereference it without a null check, so they must only run between those
     * two calls.
     */
    public yc player;
    public SurfaceView surfaceView;

    public FrameLayout rootLayout, playPauseButton, clockBar;
    public LinearLayout controlsLayout;
    public ProgressBar loadingSpinner;
    public TextView messageView, seekOverlay, titleView, subtitleBadge, positionView, endsAtView, clockView;
    public ImageView playPauseIcon;
    public SeekBarView seekBar;

    /**
     * Read by updateVideoAspect and updateSubtitleBadge; both tolerate null.
     */
    public mw videoSize;
    public int retryCount;
    public long lastPositionMs;
    public long startPosition;
    public SubtitleTrack subtitleTrack;
    public boolean savedSubtitleApplied;

    // Double-tap ff/rw and pending-seek state.
    public int pendingSeekMs = -1;
    /**
     * Posted on UiHelper.MAIN by scheduleHideControls and cancelled by setControlsVisible,
     * togglePlayPause and onDestroy; id 0 tells the shared DelayedAction class which job to run.
     */
    public final DelayedAction hideControlsRunnable = new DelayedAction(this, 0);
    /**
     * Re-posted 700 ms after each seekBy call, so a run of presses keeps pushing it back; id 1
     * selects its job.
     */
    public final DelayedAction seekHideRunnable = new DelayedAction(this, 1);
    /**
     * Gates seekBy, togglePlayPause, saveResumePosition, scheduleHideControls and the position
     * part of updateProgress; none of these act until it is true.
     */
    public boolean isReady;
    // 0 = off, 1 = native/embedded track, 2 = external track.
    public int subtitleState = 0;

    /**
     * Registered on the player in onCreate before the media source is set, so it receives events
     * from the very first load.
     */
    public final PlayerEventListener playerListener = new PlayerEventListener(this);

    /**
     * Hides the spinner before the isFinishing check, so the spinner is gone even when no dialog
     * is shown. A dialog on a finishing activity could fail to attach its window, which is why the
     * dialog is skipped then.
     */
    public static void showPlaybackError(PlayerActivity activity, boolean unsupported) {
        activity.loadingSpinner.setVisibility(View.GONE);
        if (activity.isFinishing()) return;
        // Both buttons share one listener class, told apart by 0 (other player) and 1 (back).
        // Dismissing the dialog with back goes to the cancel listener instead.
        new AlertDialog.Builder(activity)
                .setTitle(unsupported ? "This device can't play this video" : "Can't play this source")
                .setMessage(unsupported
                        ? "This source is in a format this device can't decode (usually 4K or Dolby Vision on a 1080p device). Pick a 1080p or 720p source."
                        : "The built-in player can't play this file. Try another source, or open it in another player app.")
                .setPositiveButton("Other player", new ErrorDialogClickListener(activity, 0))
                .setNegativeButton("Back", new ErrorDialogClickListener(activity, 1))
                .setOnCancelListener(new ErrorDialogCancelListener(activity))
                .show();
    }

    /**
     * Negative input clamps to 0 and sub-second remainders are dropped. For example, 3,725,000 ms
     * becomes 3725 s, which is at least 3600, so it prints "1:02:05". 65,000 ms prints "1:05" and
     * -5 prints "0:00".
     */
    public static String formatTime(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Maps the Long.MIN_VALUE + 1 sentinel, which stands in for both a missing player and a value
     * not yet known from k(), to 0. Callers can therefore test dur > 0 without knowing the
     * sentinel.
     */
    public final long getDuration() {
        yc p = player;
        long d = (p == null) ? -9223372036854775807L : p.k();
        return (d == -9223372036854775807L) ? 0L : d;
    }

    /**
     * True only when m() equals 3, l() is true and, after D(), Z.n is 0. A null player, or any of
     * those failing, gives false.
     */
    public final boolean isPlayingNow() {
        yc p = player;
        if (p != null && p.m() == 3 && p.l()) {
            p.D();
            if (p.Z.n == 0) return true;
        }
        return false;
    }

    /**
     * Builds a fresh source for one URL from the current user-agent slot and header map, so
     * calling it again after changing userAgentIndex yields a source that sends the other agent.
     */
    public final j3_2 buildMediaSource(String url) {
        e9_2 httpFactory = new e9_2(0);
        int index = userAgentIndex;
        String agent;
        // Slot 0 uses the custom user agent from the headers extra when one was given.
        if (index != 0 || (agent = customUserAgent) == null) {
            agent = userAgents[index];
        }
        httpFactory.e = agent;
        httpFactory.c = true;
        httpFactory.a = 15000;
        httpFactory.b = 30000;
        // The header copy is done under the lock of httpFactory.d. Its map h is cleared before
        // putAll, so only the intent's headers end up there, and field i is reset at the same
        // time.
        if (!requestHeaders.isEmpty()) {
            HashMap headers = requestHeaders;
            t0 properties = (t0) httpFactory.d;
            synchronized (properties) {
                properties.i = null;
                ((HashMap) properties.h).clear();
                ((HashMap) properties.h).putAll(headers);
            }
        }
        t0 dataSourceFactory = new t0(this, httpFactory);
        Uri uri = Uri.parse(url);
        int itemDefaults = al.g;
        n8_2 clippingDefaults = new n8_2(21);
        vh emptyIterator = xh.h;
        op requestDefaults = op.k;
        List emptyList = Collections.EMPTY_LIST;
        vk liveDefaults = new vk();
        yk requestMetadata = yk.a;
        // localConfig is null only for a null uri; the type-2 and type-0 branches below read
        // localConfig.c without a check.
        xk localConfig = uri != null ? new xk(uri, requestDefaults) : null;
        uk clippingConfig = new uk(clippingDefaults);
        wk liveConfig = new wk(liveDefaults);
        el mediaMetadata = el.y;
        // The media item is built with an empty id string and the default request, clipping and
        // live settings prepared above.
        al item = new al("", clippingConfig, localConfig, liveConfig, mediaMetadata, requestMetadata);
        // Content types 2 and 0 get their own sources; anything else uses the default one.
        int contentType = zv.C(uri);
        if (contentType == 2) {
            m1_2 chunkFactory = new m1_2(dataSourceFactory);
            lg parserFactory = new n8_2(13);
            a9_2 extractorFactory = uf.a;
            n8_2 loadPolicy = new n8_2(14);
            n8_2 sourceFactory = new n8_2(12);
            extractorFactory.c = true;
            List streamKeys = localConfig.c;
            // When the item carries stream keys, the parser is wrapped in a t0 together with those
            // keys; an empty list keeps the plain parser.
            lg parser = !streamKeys.isEmpty() ? new t0(parserFactory, streamKeys, 8) : parserFactory;
            n8_2 defaultManager = n8_2.i;
            d9_2 tracker = new d9_2(chunkFactory, loadPolicy, parser);
            return new eg(item, chunkFactory, extractorFactory, sourceFactory, defaultManager, loadPolicy, tracker);
        }
        if (contentType == 0) {
            q8_2 chunkSourceFactory = new q8_2(dataSourceFactory);
            n8_2 loadPolicy = new n8_2(14);
            n8_2 sourceFactory = new n8_2(12);
            ((a9_2) chunkSourceFactory.j).c = true;
            c7_2 manifestParser = new c7_2();
            List streamKeys = localConfig.c;
            // Same stream-key wrapping as the type-2 branch, with 9 instead of 8 as the t0
            // variant.
            kn parser = !streamKeys.isEmpty() ? new t0(manifestParser, streamKeys, 9) : manifestParser;
            n8_2 defaultManager = n8_2.i;
            return new k7_2(item, dataSourceFactory, parser, chunkSourceFactory, sourceFactory, defaultManager, loadPolicy);
        }
        // Fallback for every other content type: a single extractor-based source over the same
        // data source factory.
        z8_2 extractors = new z8_2();
        y4_2 extractorSource = new y4_2(20, extractors);
        n8_2 loadPolicy = new n8_2(14);
        n8_2 defaultManager = n8_2.i;
        return new ip(item, dataSourceFactory, extractorSource, defaultManager, loadPolicy);
    }

    /**
     * Every media key is consumed whether or not it had an effect, so it never reaches the system.
     * Repeats of play/pause are ignored so that holding the key does not flicker between the two
     * states.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (down && event.getRepeatCount() == 0) togglePlayPause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) seekBy(-10000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (down) seekBy(30000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // The play and pause keys act only when they would change the state from l(), and
                // only once isReady is true.
                if (down && isReady && !player.l()) togglePlayPause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down && isReady && player.l()) togglePlayPause();
                return true;
        }
        boolean navKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        // While the controls are hidden, non-navigation keys, including BACK, go to the default
        // handling, so BACK can still leave the screen.
        if (!isControlsVisible()) {
            if (!navKey) return super.dispatchKeyEvent(event);
            if (down) {
                // Left/right while hidden seeks straight away; a held key seeks further.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // A repeat count above 2 means the key has been held, and the step grows to 60
                    // s. For example, a quick right press seeks +30 s, while the fourth
                    // auto-repeat of a held right seeks +60 s.
                    boolean fast = event.getRepeatCount() > 2;
                    setControlsVisible(true);
                    seekBar.requestFocus();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) seekBy(fast ? -60000 : -10000);
                    else seekBy(fast ? 60000 : 30000);
                    return true;
                }
                // Other navigation keys only reveal the controls on the first press; repeats and
                // key-ups are swallowed by the return below, so a held key can't click the newly
                // focused button.
                if (event.getRepeatCount() == 0) {
                    setControlsVisible(true);
                    playPauseButton.requestFocus();
                    return true;
                }
            }
            return true;
        }
        // With the controls showing, BACK only hides them, and the key-up is consumed too, so a
        // single press never closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (down) setControlsVisible(false);
            return true;
        }
        // Any key-down while the controls show restarts the 5-second hide timer.
        if (down) scheduleHideControls();
        // On the seek bar, left and right seek with the same step sizes as when hidden. Center
        // toggles playback and down moves focus to play/pause. Up is consumed so focus can't leave
        // the bar upward.
        if (seekBar.isFocused() && down) {
            boolean fast = event.getRepeatCount() > 2;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    seekBy(fast ? -60000 : -10000);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    seekBy(fast ? 60000 : 30000);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    togglePlayPause();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    playPauseButton.requestFocus();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fits the video inside rootLayout at its display aspect ratio and centres it; the bars appear
     * on the short side. Nothing happens until the layout has a size and videoSize is set.
     */
    public final void updateVideoAspect() {
        if (videoSize == null || surfaceView == null || rootLayout == null) return;
        int cw = rootLayout.getWidth(), ch = rootLayout.getHeight();
        if (cw == 0 || ch == 0) return;
        // A non-positive d is treated as 1. For example, a=1440, b=1080, d=1 gives an aspect of
        // 1.333. In a 1920×1080 root that is below 1.778, so the height stays 1080 and the width
        // becomes 1440.
        float sar = videoSize.d <= 0 ? 1f : videoSize.d;
        float videoW = videoSize.a * sar, videoH = videoSize.b;
        if (videoW <= 0 || videoH <= 0) return;
        float aspect = videoW / videoH;
        int w = cw, h = ch;
        if (aspect > (float) cw / ch) h = Math.round(cw / aspect);
        else w = Math.round(ch * aspect);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Layout params are reassigned only when the size really changed, so unchanged sizes don't
        // request a new layout pass.
        if (lp.width != w || lp.height != h) {
            lp.width = w;
            lp.height = h;
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
        }
    }

    /**
     * Builds a round focusable button: the circle is filled white only while focused, and the
     * white-tinted icon is half the button size. For example, 72 dp gives a 36 dp icon. The button
     * gets an 8 dp side margin in a LinearLayout.
     */
    public final FrameLayout createControlButton(String drawableName, int sizeDp, View.OnClickListener click) {
        FrameLayout fl = new FrameLayout(this);
        fl.setFocusable(true);
        fl.setClickable(true);
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setShape(GradientDrawable.OVAL);
        focused.setColor(0xFFFFFFFF);
        GradientDrawable idle = new GradientDrawable();
        idle.setShape(GradientDrawable.OVAL);
        idle.setColor(0x00000000);
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        // The empty state set matches every state, so it must be added after the focused entry;
        // StateListDrawable uses the first state that matches.
        bg.addState(new int[]{}, idle);
        fl.setBackground(bg);
        ImageView iv = new ImageView(this);
        int drawableId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        iv.setImageResource(drawableId);
        iv.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        int iconSize = UiHelper.dpToPx(this, sizeDp * 0.5f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconSize, iconSize);
        lp.gravity = Gravity.CENTER;
        fl.addView(iv, lp);
        // The tag keeps the ImageView so callers can reach the icon later; onCreate does this to
        // get playPauseIcon.
        fl.setTag(iv);
        fl.setOnFocusChangeListener(new IconFocusListener(iv));
        // The caller's listener is wrapped in an ActionClickListener with mode 3 instead of being
        // set directly.
        fl.setOnClickListener(new ActionClickListener(this, click, 3));
        int sz = UiHelper.dpToPx(this, sizeDp);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(sz, sz);
        ll.leftMargin = ll.rightMargin = UiHelper.dpToPx(this, 8);
        ll.gravity = Gravity.CENTER_VERTICAL;
        fl.setLayoutParams(ll);
        return fl;
    }

    // ------------------------------------------------------------------
    // Resume state — persisted to SharedPreferences so closing the player works
    // ------------------------------------------------------------------
    public final void saveResumePosition() {
        // Returns early until playback is ready and a key and player exist, so an early pause
        // never overwrites a saved position with 0.
        if (!isReady || resumeKey == null || player == null) return;
        int pos = (int) player.g();
        long dur = getDuration();
        SharedPreferences.Editor ed = getSharedPreferences("discover_resume", MODE_PRIVATE).edit();
        // The value from player.g() is saved only when above 30 s and more than 180 s before the
        // end; otherwise the key is removed. For example, with a duration of 3,600,000 ms,
        // 3,500,000 is past 3,420,000 and gets removed. An unknown duration (0) keeps any value
        // over 30 s.
        if (pos > 30000 && (dur <= 0 || pos < dur - 180000)) ed.putLong(resumeKey, pos);
        else ed.remove(resumeKey);
        // apply() writes in the background, so this is cheap enough to call from onPause and from
        // togglePlayPause.
        ed.apply();
    }

    // Seeks to the position saved under the key; a movie keyed by its IMDb id resumes only when resumeImdbId names it.
    public final void seekToResume() {
        // Keys that differ from imdbId, such as episode keys, always resume. Only a key equal to
        // imdbId also needs resumeImdbId to match.
        if (resumeKey == null || (resumeKey.equals(imdbId) && !resumeKey.equals(resumeImdbId))) return;
        long pos = getSharedPreferences("discover_resume", MODE_PRIVATE).getLong(resumeKey, 0L);
        // The 30 s threshold matches the one in saveResumePosition, so the smallest position it
        // can store is also the smallest one honoured here.
        if (pos > 30000) player.a(pos);
    }

    // The HTTP status of a failed request in the error's cause chain, or -1.
    public static int httpStatusOf(Throwable error) {
        // Returns the code of the first Da.Http found walking outwards, so an inner HTTP error is
        // still reported under wrapping exceptions.
        for (Throwable t = error; t != null; t = t.getCause())
            if (t instanceof Da.Http) return ((Da.Http) t).code;
        return -1;
    }

    // Decoder errors (init, query, decoding, beyond capabilities, unsupported format): this device can't play it.
    public static boolean isFatalStatus(int errorCode) {
        // Inclusive range, so exactly the five codes 4001 to 4005 count.
        return errorCode >= 4001 && errorCode <= 4005;
    }

    /**
     * Pressing again before clearSeek runs builds on pendingSeekMs instead of the live position,
     * so presses add up. Two +30 s presses from 100,000 give 160,000, and the seek is applied only
     * when clearSeek runs.
     */
    public final void seekBy(int delta) {
        if (!isReady) return;
        long dur = getDuration();
        int base = (pendingSeekMs >= 0) ? pendingSeekMs : (int) player.g();
        // With a known duration the target stops 1 s before the end, and the floor below is 0. For
        // example, with a duration of 600,000, a base of 595,000 and +30,000, the target is
        // min(599,000, 625,000), which is 599,000.
        long target = (dur > 0) ? Math.min(dur - 1000, base + delta) : base + delta;
        pendingSeekMs = (int) Math.max(0, target);
        seekOverlay.setText((delta > 0 ? "»  " : "«  ") + formatTime(pendingSeekMs));
        seekOverlay.setVisibility(View.VISIBLE);
        // Redraws at once so the bar and time label jump to the pending target before the player
        // has moved.
        updateProgress();
        Handler h = UiHelper.MAIN;
        h.removeCallbacks(seekHideRunnable);
        h.postDelayed(seekHideRunnable, 700);
    }

    /**
     * Collects a TrackOption for each index i of each group whose b.c equals type and whose d[i]
     * is 4, labelled from the format's d field. Any exception ends the walk and returns whatever
     * was collected up to that point, which may be an empty list.
     */
    public final ArrayList listTracks(int type) {
        ArrayList out = new ArrayList();
        yc p = player;
        if (p != null) {
            try {
                p.D();
                vh it = ((tu) p.Z.i.j).a.listIterator(0);
                while (it.hasNext()) {
                    su g = (su) it.next();
                    if (g.b.c != type) continue;
                    for (int i = 0; i < g.a; i++)
                        if (g.d[i] == 4) {
                            ce f = g.b.d[i];
                            out.add(new TrackOption(g, i, UiHelper.languageLabel(f.d)));
                        }
                }
            } catch (Throwable ignored) { }
        }
        return out;
    }

    /**
     * Immutable holder; its fields are package-private, so only code in this package can read
     * them.
     */
    public static final class Trk {
        // Index into the renderer's track group, and a human label.
        final Qd g;
        final int i;
        final String lang;

        public Trk(Qd g, int i, String lang) {
            this.g = g;
            this.i = i;
            this.lang = lang;
        }
    }

    /**
     * Joins the video size, read as a×b from videoSize, with "CC" when subtitleState is not 0; for
     * example "1920×1080   CC", or just "CC" before the size is known. The badge is hidden when
     * the text is empty.
     */
    public final void updateSubtitleBadge() {
        StringBuilder sb = new StringBuilder();
        if (videoSize != null && videoSize.a > 0) sb.append(videoSize.a).append("×").append(videoSize.b);
        if (subtitleState != 0) sb.append(sb.length() > 0 ? "   CC" : "CC");
        subtitleBadge.setText(sb);
        subtitleBadge.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The order here matters: the window feature must be requested before setContentView, the
     * views must exist before the player binds to the surface, and the listener and trust manager
     * are installed before the source starts loading.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContinueWatch.player(this);
        DiscoverPlayer.start(this);
        // requestWindowFeature throws once content has been set, so it must stay ahead of
        // setContentView below.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UiHelper.setUpWindow(this);
        Intent intent = getIntent();
        streamUrl = intent.getStringExtra("url");
        resumeKey = intent.getStringExtra("key");
        videoTitle = intent.getStringExtra("title");
        videoType = intent.getStringExtra("type");
        imdbId = intent.getStringExtra("imdb");
        seasonNumber = intent.getIntExtra("season", 0);
        episodeNumber = intent.getIntExtra("episode", 0);
        String headersJson = intent.getStringExtra("headers");
        // Values that are empty or not strings are skipped. A malformed JSON string is ignored,
        // keeping any headers parsed before the error.
        if (headersJson != null && !headersJson.isEmpty()) {
            try {
                JSONObject j = new JSONObject(headersJson);
                java.util.Iterator keys = j.keys();
                while (keys.hasNext()) {
                    String k = (String) keys.next();
                    String v = j.optString(k, "");
                    if (v.isEmpty()) continue;
                    // A custom user agent is applied to the UA index slot 0 in buildMediaSource.
                    if ("user-agent".equalsIgnoreCase(k)) customUserAgent = v;
                    else requestHeaders.put(k, v);
                }
            } catch (Exception ign) { }
        }

        // Children are added back to front: surface, touch layer, subtitle text, spinner, seek
        // overlay, top info row, then the controls. Later views draw over earlier ones and take
        // their touches first.
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sp.gravity = Gravity.CENTER;
        rootLayout.addView(surfaceView, sp);
        rootLayout.addOnLayoutChangeListener(new RootLayoutListener(this));

        // A transparent full-size view over the video feeds taps to the gesture detector, while
        // the controls, added later, sit above it.
        GestureDetector gd = new GestureDetector(this, new TapGestureListener(this, rootLayout));
        View touch = new View(this);
        touch.setOnTouchListener(new TouchRelay(gd, 1));
        rootLayout.addView(touch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        messageView = UiHelper.createTextView(this, 26, 0xFFFFFFFF, false);
        messageView.setGravity(Gravity.CENTER);
        messageView.setShadowLayer(6, 0, 2, 0xFF000000);
        messageView.setPadding(UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 4), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 4));
        messageView.setVisibility(View.GONE);
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mp.bottomMargin = UiHelper.dpToPx(this, 48);
        mp.leftMargin = mp.rightMargin = UiHelper.dpToPx(this, 80);
        rootLayout.addView(messageView, mp);

        loadingSpinner = new ProgressBar(this);
        FrameLayout.LayoutParams lsp = new FrameLayout.LayoutParams(UiHelper.dpToPx(this, 56), UiHelper.dpToPx(this, 56));
        lsp.gravity = Gravity.CENTER;
        rootLayout.addView(loadingSpinner, lsp);

        seekOverlay = UiHelper.createTextView(this, 30, 0xFFFFFFFF, true);
        seekOverlay.setBackground(UiHelper.createRoundedBackground(UiHelper.dpToPx(this, 14), 0x99000000));
        seekOverlay.setPadding(UiHelper.dpToPx(this, 26), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 26), UiHelper.dpToPx(this, 12));
        seekOverlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams so = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        so.gravity = Gravity.CENTER;
        rootLayout.addView(seekOverlay, so);

        FrameLayout infoRow = new FrameLayout(this);
        infoRow.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xB3000000, 0x00000000}));
        infoRow.setPadding(UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 40));
        clockView = UiHelper.createTextView(this, 20, 0xFFFFFFFF, false);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.gravity = Gravity.END;
        infoRow.addView(clockView, cl);
        rootLayout.addView(infoRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        clockBar = infoRow;

        controlsLayout = new LinearLayout(this);
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        controlsLayout.setPadding(UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 70), UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 22));
        controlsLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xF2000000, 0xB3000000, 0x00000000}));

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.BOTTOM);
        titleView = UiHelper.createTextView(this, 28, 0xFFFFFFFF, true);
        titleView.setText(videoTitle);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        subtitleBadge = UiHelper.createTextView(this, 13, 0xFF0D1015, true);
        subtitleBadge.setBackground(UiHelper.createRoundedBackground(UiHelper.dpToPx(this, 4), 0xFFB9C0CB));
        subtitleBadge.setPadding(UiHelper.dpToPx(this, 7), UiHelper.dpToPx(this, 2), UiHelper.dpToPx(this, 7), UiHelper.dpToPx(this, 2));
        subtitleBadge.setVisibility(View.GONE);
        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        b.bottomMargin = UiHelper.dpToPx(this, 6);
        titleRow.addView(subtitleBadge, b);
        controlsLayout.addView(titleRow);

        seekBar = new SeekBarView(this);
        seekBar.setOnFocusChangeListener(new SeekBarFocusListener());
        seekBar.listener = new PlayerComponents(this, 4);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(this, 26));
        slp.topMargin = UiHelper.dpToPx(this, 14);
        // Negative side margins of 9 dp let the seek bar reach past the padding of controlsLayout
        // on both sides.
        int bleed = -UiHelper.dpToPx(this, 9);
        slp.leftMargin = slp.rightMargin = bleed;
        controlsLayout.addView(seekBar, slp);

        FrameLayout btnRow = new FrameLayout(this);

        LinearLayout timeBox = new LinearLayout(this);
        timeBox.setOrientation(LinearLayout.VERTICAL);
        positionView = UiHelper.createTextView(this, 18, 0xFFFFFFFF, false);
        timeBox.addView(positionView);
        endsAtView = UiHelper.createTextView(this, 14, 0xFFB4BCC8, false);
        timeBox.addView(endsAtView);
        FrameLayout.LayoutParams tb = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tb.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        btnRow.addView(timeBox, tb);

        LinearLayout centerCluster = new LinearLayout(this);
        centerCluster.setGravity(Gravity.CENTER_VERTICAL);
        // The action codes 0 to 5 given to ControlButtonAction are paired here with the drawable
        // names rew, play/pause, ffwd, subs, audio and restart.
        centerCluster.addView(createControlButton("dp_rew", 56, new ControlButtonAction(this, 1)));
        playPauseButton = createControlButton("dp_pause", 72, new ControlButtonAction(this, 2));
        // Retrieves the icon stored as the tag by createControlButton, so updatePlayPauseIcon can
        // swap its drawable.
        playPauseIcon = (ImageView) playPauseButton.getTag();
        centerCluster.addView(playPauseButton);
        centerCluster.addView(createControlButton("dp_ffwd", 56, new ControlButtonAction(this, 3)));
        FrameLayout.LayoutParams cc = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cc.gravity = Gravity.CENTER;
        btnRow.addView(centerCluster, cc);

        LinearLayout rightCluster = new LinearLayout(this);
        rightCluster.setGravity(Gravity.CENTER_VERTICAL);
        rightCluster.addView(createControlButton("dp_subs", 52, new ControlButtonAction(this, 4)));
        rightCluster.addView(createControlButton("dp_audio", 52, new ControlButtonAction(this, 5)));
        rightCluster.addView(createControlButton("dp_restart", 52, new ControlButtonAction(this, 0)));
        FrameLayout.LayoutParams rc = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rc.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        btnRow.addView(rightCluster, rc);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brp.topMargin = UiHelper.dpToPx(this, 6);
        controlsLayout.addView(btnRow, brp);
        // Let focused buttons draw outside their parents' bounds.
        controlsLayout.setClipChildren(false);
        controlsLayout.setClipToPadding(false);
        for (ViewGroup vg : new ViewGroup[]{ btnRow, centerCluster, rightCluster }) {
            vg.setClipChildren(false);
            vg.setClipToPadding(false);
        }
        btnRow.setPadding(0, UiHelper.dpToPx(this, 8), 0, UiHelper.dpToPx(this, 8));

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.BOTTOM;
        rootLayout.addView(controlsLayout, clp);

        setContentView(rootLayout);

        p1_2 config = new p1_2();
        config.b = this;
        m9 mediaSourceFactory = new m9();
        mediaSourceFactory.h = this;
        mediaSourceFactory.g = 0;
        config.c = mediaSourceFactory;
        ((m9) config.c).g = 2;
        config.a = true;
        oc builder = new oc(this, config);
        // The check on builder.q followed by setting it to true means this builder can produce
        // only one player; building a second one from it would fail the check.
        b_2.p(!builder.q);
        builder.q = true;
        yc created = new yc(builder);
        player = created;
        SurfaceView sv = surfaceView;
        created.D();
        SurfaceHolder holder = sv == null ? null : sv.getHolder();
        created.D();
        // If a holder exists, the player's callback u is registered on it and the current surface
        // and frame size are passed on only if the surface is already valid. Otherwise null and
        // 0×0 are passed and the callback supplies the surface later.
        if (holder == null) {
            created.D();
            created.u();
            created.z(null);
            created.r(0, 0);
        } else {
            created.u();
            created.N = true;
            created.M = holder;
            holder.addCallback(created.u);
            Surface surface = holder.getSurface();
            if (surface != null && surface.isValid()) {
                created.z(surface);
                Rect surfaceFrame = holder.getSurfaceFrame();
                created.r(surfaceFrame.width(), surfaceFrame.height());
            } else {
                created.z(null);
                created.r(0, 0);
            }
        }

        yc audioPlayer = player;
        n1_2 attributes = new n1_2(3);
        audioPlayer.D();
        // Skipped when X is set. Otherwise the n1_2(3) attributes are compared with R, and
        // listeners are notified with event 20 only when they differ. Focus and the h component
        // are updated either way.
        if (!audioPlayer.X) {
            boolean unchanged = zv.a(audioPlayer.R, attributes);
            ui listeners = audioPlayer.l;
            if (!unchanged) {
                audioPlayer.R = attributes;
                audioPlayer.v(1, 3, attributes);
                listeners.c(20, new y4_2(10, attributes));
            }
            b2_2 focus = audioPlayer.x;
            focus.b(attributes);
            audioPlayer.h.b(attributes);
            boolean playWhenReady = audioPlayer.l();
            int focusResult = focus.d(audioPlayer.m(), playWhenReady);
            audioPlayer.A(focusResult, focusResult != -1 ? 1 : 2, playWhenReady);
            listeners.b();
        }
        player.D();
        if (!player.X) {
            player.w.b(true);
        }
        player.l.a(playerListener);
        // Installed before the first source is built, so the stream's HTTPS requests already pass
        // through the recording trust manager.
        Tls.install();
        player.w(buildMediaSource(streamUrl));
        player.s();
        player.x(true);
        loadingSpinner.setVisibility(View.VISIBLE);
        // Subtitles are fetched only for ids starting with "tt". For a series with season 2 and
        // episode 5 the path becomes subtitles.php?type=series&imdb=<id>&season=2&episode=5, and
        // any other type is requested as a movie.
        if (imdbId != null && imdbId.startsWith("tt")) {
            String path = "subtitles.php?type=" + ("series".equals(videoType) ? "series" : "movie") + "&imdb=" + UiHelper.urlEncode(imdbId);
            if ("series".equals(videoType)) path += "&season=" + seasonNumber + "&episode=" + episodeNumber;
            UiHelper.fetchAsync(path, new PlayerComponents(this, 3));
        }
        setControlsVisible(true);
        playPauseButton.requestFocus();
        Handler h = UiHelper.MAIN;
        // Both tickers are field initialisers, so they already exist here even though their
        // declarations come after onCreate.
        h.post(progressTicker);
        h.post(subtitleTicker);
    }

    /**
     * Posted once at the end of onCreate and removed in onDestroy.
     */
    public final Runnable progressTicker = new ProgressTicker(this);

    public final Runnable subtitleTicker = new SubtitleTicker(this);

    /**
     * The callbacks are removed before release so that none of them runs against a released or
     * null player.
     */
    @Override
    public final void onDestroy() {
        Handler h = UiHelper.MAIN;
        h.removeCallbacks(progressTicker);
        h.removeCallbacks(subtitleTicker);
        h.removeCallbacks(hideControlsRunnable);
        h.removeCallbacks(seekHideRunnable);
        try {
            if (player != null) {
                // Any throwable from releasing is swallowed, so super.onDestroy always runs.
                player.t();
                player = null;
            }
        } catch (Throwable ignored) { }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Saving here catches every exit from the foreground, including pressing home and
        // finishing the activity.
        saveResumePosition();
        super.onPause();
    }

    /**
     * Reads l() before flipping it. When playback was on, the position is saved and the hide timer
     * is cancelled so the controls stay visible while paused; when it was off, the hide timer is
     * scheduled.
     */
    public final void togglePlayPause() {
        if (!isReady) return;
        boolean playing = player.l();
        player.x(!playing);
        if (playing) {
            saveResumePosition();
        }
        updatePlayPauseIcon();
        updateProgress();
        if (playing) UiHelper.MAIN.removeCallbacks(hideControlsRunnable);
        else {
            scheduleHideControls();
        }
    }

    /**
     * Always cancels first, so at most one hide is ever queued. It re-posts the 5-second hide only
     * when ready, isPlayingNow is true and the controls are showing.
     */
    public final void scheduleHideControls() {
        Handler h = UiHelper.MAIN;
        h.removeCallbacks(hideControlsRunnable);
        if (isReady && isPlayingNow() && controlsLayout.getVisibility() == View.VISIBLE)
            h.postDelayed(hideControlsRunnable, 5000);
    }

    /**
     * Applies the accumulated target once, then resets the sentinel to -1 so the next seekBy
     * starts again from the live position.
     */
    public final void clearSeek() {
        if (pendingSeekMs >= 0 && player != null) player.a(pendingSeekMs);
        pendingSeekMs = -1;
        seekOverlay.setVisibility(View.GONE);
        scheduleHideControls();
    }

    /**
     * The top clock bar follows the controls' visibility, and any pending hide is cancelled before
     * the change. When showing, it refreshes the progress and schedules the next hide.
     */
    public final void setControlsVisible(boolean visible) {
        Handler h = UiHelper.MAIN;
        h.removeCallbacks(hideControlsRunnable);
        controlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        clockBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Subtitles ride up with the controls so they never sit behind them.
        messageView.animate().translationY(visible ? -UiHelper.dpToPx(this, 170) : 0f).setDuration(150).start();
        if (visible) {
            updateProgress();
            scheduleHideControls();
        }
    }

    public final boolean isControlsVisible() {
        return controlsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Null or empty text hides the view rather than leaving an empty shadowed box.
     */
    public final void setSubtitleText(CharSequence text) {
        if (text != null && text.length() != 0) {
            messageView.setText(text);
            messageView.setVisibility(View.VISIBLE);
            return;
        }
        messageView.setVisibility(View.GONE);
    }

    /**
     * Looks the drawable up by name on every call, choosing pause while l() is true and play
     * otherwise.
     */
    public final void updatePlayPauseIcon() {
        ImageView iv = playPauseIcon;
        String name = (player != null && player.l()) ? "dp_pause" : "dp_play";
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        iv.setImageResource(id);
    }

    /**
     * The clock updates even before isReady, so the top bar shows the time while the video loads.
     */
    public final void updateProgress() {
        clockView.setText(new SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault()).format(new Date()));
        if (!isReady) return;
        int pos = (pendingSeekMs >= 0) ? pendingSeekMs : (int) player.g();
        long dur = getDuration();
        positionView.setText(formatTime(pos) + ((dur > 0) ? ("  /  " + formatTime(dur)) : ""));
        if (dur > 0) {
            // Ends-at is the current time plus the remaining time. For example, a duration of
            // 7,200,000 and a position of 1,800,000 gives 90 minutes from now, prefixed with
            // "Paused" while isPlayingNow is false.
            String ends = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(System.currentTimeMillis() + dur - pos));
            endsAtView.setText((isPlayingNow() ? "Ends at " : "Paused  ·  ends at ") + ends);
        }
        SeekBarView bar = seekBar;
        float progress = (dur > 0) ? (float) pos / dur : 0f;
        yc p = player;
        long bufferedMs;
        // The buffered value is chosen by the player state: o() selects between Z.q and k(), and
        // otherwise the timeline and period in Z decide which position is used.
        p.D();
        if (p.o()) {
            tn info = p.Z;
            if (info.k.equals(info.b)) {
                bufferedMs = zv.T(p.Z.q);
            } else {
                bufferedMs = p.k();
            }
        } else {
            p.D();
            if (p.Z.a.p()) {
                bufferedMs = p.b0;
            } else {
                tn info = p.Z;
                if (info.k.d != info.b.d) {
                    bufferedMs = zv.T(info.a.m(p.f(), (au) p.a, 0L).m);
                } else {
                    long loadingPosition = info.q;
                    if (p.Z.k.b()) {
                        tn adInfo = p.Z;
                        adInfo.a.g(adInfo.k.a, p.n).d(p.Z.k.b);
                        loadingPosition = 0L;
                    }
                    tn loadingInfo = p.Z;
                    bu timeline = loadingInfo.a;
                    Object periodUid = loadingInfo.k.a;
                    zt period = p.n;
                    timeline.g(periodUid, period);
                    bufferedMs = zv.T(loadingPosition + period.e);
                }
            }
        }
        long duration = p.k();
        // The fraction is computed in whole percent, clamped to 0 to 100, and 100 when the
        // duration is 0; either sentinel gives 0. For example, 300,000 buffered of 1,200,000 gives
        // 25, which becomes 0.25.
        float bufferedFraction = (bufferedMs != -9223372036854775807L && duration != -9223372036854775807L
                ? duration == 0L ? 100 : zv.i((int) (bufferedMs * 100L / duration), 0, 100)
                : 0) / 100.0F;
        // While the user drags, the bar keeps its own progress, so ticks don't pull the thumb away
        // from the finger.
        bar.progress = Math.max(0f, Math.min(1f, bar.dragging ? bar.progress : progress));
        bar.buffered = Math.max(0f, Math.min(1f, bufferedFraction));
        bar.invalidate();
    }

    /**
     * Starts from a copy of the current parameters, adds an override for the option's group and
     * index, and passes rendererIndex with false to c. Any failure shows a toast, and the previous
     * selection is kept.
     */
    public final void selectTrack(TrackOption t, int rendererIndex) {
        try {
            yc p = player;
            p.D();
            y9 params = ((fa) p.h).e();
            x9 b = new x9(params);
            nu override = new nu(t.group.b, t.index);
            iu group = override.a;
            b.a(group.c);
            b.p.put(group, override);
            b.c(rendererIndex, false);
            p.y(new y9(b));
        } catch (Throwable err) {
            Toast.makeText(this, "Could not switch track", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears all subtitle state, including the external index and track, before touching the
     * player. A failure while updating the player is ignored, and the badge is still refreshed.
     */
    public final void resetSubtitles() {
        subtitleState = 0;
        subtitleIndex = -1;
        subtitleTrack = null;
        setSubtitleText(null);
        yc p = player;
        if (p != null) {
            try {
                p.D();
                y9 params = ((fa) p.h).e();
                x9 b = new x9(params);
                // Passes 3 where selectTrack passes rendererIndex, and true where selectTrack
                // passes false.
                b.a(3);
                b.c(3, true);
                p.y(new y9(b));
            } catch (Throwable ignored) { }
        }
        updateSubtitleBadge();
    }

    // Loads the chosen external subtitle track on a background thread.
    public final void selectSubtitle(int index) {
        // resetSubtitles clears the previous state first and sets subtitleIndex to -1; both are
        // then overwritten here. An index outside subtitleTracks throws before any thread starts.
        resetSubtitles();
        subtitleState = 2;
        subtitleIndex = index;
        updateSubtitleBadge();
        // Each entry is a String array whose element 1 is used as the URL to load.
        String url = ((String[]) subtitleTracks.get(index))[1];
        new Thread(new SubtitleLoader(this, url, index), "subs").start();
    }

    /**
     * -1 means no external track is chosen; selectSubtitle sets it and resetSubtitles clears it.
     */
    public int subtitleIndex = -1;

    /**
     * Raw list of String arrays read by selectSubtitle.
     */
    public final ArrayList subtitleTracks = new ArrayList();

}
