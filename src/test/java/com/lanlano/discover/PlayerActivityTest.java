/*
 * Tests PlayerActivity and its helpers: the control overlay with seeking and auto-hide, the
 * resume-position rules, end of stream, a user-agent retry on HTTP 403, the certificate-error
 * retry, subtitle loading, audio track choice and labels, and subtitle file parsing. Most tests
 * build the activity through open, which waits for isReady, then move time forward by idling the
 * main looper, so timed behaviour follows the looper's clock. Saved positions live in the
 * discover_resume preferences that the details screen also reads. The TLS test uses its own HTTPS
 * server and never builds the activity.
 */
package com.lanlano.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.PanelUrl;
import com.lanlano.buffer.SubtitleTrack;
import com.lanlano.buffer.TrackOption;
import com.lanlano.iboaio.DiscoverPlayer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private PanelServer server;
    private String movie;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        // Points at the fixture stream 1001, whose length is 1:30:00 (5400000 ms). The later tests
        // build their near-end positions from that figure.
        movie = server.baseUrl() + "movie/demo/demo/1001.mp4";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 times, sleeping 25 ms of real time and then running due main-looper tasks
     * without advancing its clock. Unlike DiscoverTests.await, it fails the test if the condition
     * still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, which is how the
     * tests let playback and timers progress.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * key names the resume entry. imdb may be null; the subtitle test passes one so panel
     * subtitles are looked up.
     */
    private ActivityController<PlayerActivity> open(String key, String imdb) throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", movie).putExtra("key", key).putExtra("title", "The Silent Harbor")
                .putExtra("type", "movie").putExtra("imdb", imdb);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        waitFor(() -> c.get().isReady);
        return c;
    }

    private static SharedPreferences resume() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("discover_resume", Context.MODE_PRIVATE);
    }

    @Test
    public void controlsShowTitleTimesAndSeekWithTheOverlay() throws Exception {
        PlayerActivity a = open("k1", null).get();
        assertEquals("The Silent Harbor", a.titleView.getText().toString());
        // Position starts at 0:00 against the 1:30:00 stream length.
        assertEquals("0:00  /  1:30:00", a.positionView.getText().toString());
        assertTrue(a.endsAtView.getText().toString().startsWith("Ends at "));
        idleFor(4000);
        // After 4000 ms of looper time, g() reads 4000 within 300.
        assertEquals(4000, a.player.g(), 300);

        // With the controls hidden, one DPAD_RIGHT both shows them and seeks. The overlay begins
        // with » and a time in 0:3x, and hides after 800 ms. g() lands near 34000, which is 30 s
        // past the 4 s mark.
        a.setControlsVisible(false);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(View.VISIBLE, a.controlsLayout.getVisibility());
        assertTrue(a.seekOverlay.getText().toString().startsWith("»  0:3"));
        idleFor(800);
        assertEquals(View.GONE, a.seekOverlay.getVisibility());
        assertEquals(34000, a.player.g(), 800);

        // Each click flips l(). While paused, the ends-at text switches to a "Paused" message.
        a.playPauseButton.performClick();
        assertFalse(a.player.l());
        assertTrue(a.endsAtView.getText().toString().startsWith("Paused"));
        a.playPauseButton.performClick();
        assertTrue(a.player.l());
        // 5500 ms without input hides the controls again.
        idleFor(5500);
        assertEquals(View.GONE, a.controlsLayout.getVisibility());
    }

    @Test
    public void positionIsSavedOnlyBetween30sAndTheLast3MinutesAndResumed() throws Exception {
        ActivityController<PlayerActivity> c = open("k2", null);
        PlayerActivity a = c.get();
        // 20000 ms is under 30 s, and 5400000 - 120000 = 5280000 falls in the last three minutes.
        // Neither is written. 45000 is written, and pausing alone is enough to save it.
        a.player.a(20000);
        a.saveResumePosition();
        assertFalse(resume().contains("k2"));
        a.player.a(5400000 - 120000);
        a.saveResumePosition();
        assertFalse(resume().contains("k2"));
        a.player.a(45000);
        c.pause();
        assertEquals(45000, resume().getLong("k2", 0), 200);
        // The first activity is destroyed before a new one opens with the same key, and the new
        // one must start near 45000.
        c.stop().destroy();

        assertEquals(45000, open("k2", null).get().player.g(), 300);

        // A movie keyed by its IMDb id resumes only when the details screen asked for it.
        resume().edit().putLong("tt9000501", 60000).apply();
        // resumeImdbId is static, so it must be set before open. With it null, a saved position
        // under a tt key is ignored; set to that id, the 60000 entry is used.
        PlayerActivity.resumeImdbId = null;
        assertEquals(0, open("tt9000501", "tt9000501").get().player.g(), 300);
        PlayerActivity.resumeImdbId = "tt9000501";
        assertEquals(60000, open("tt9000501", "tt9000501").get().player.g(), 300);
    }

    @Test
    public void endOfStreamDropsThePositionAndCloses() throws Exception {
        // A saved position exists before playback. Seeking to 1 s before the end and idling 1500
        // ms must finish the activity and remove the k3 entry.
        resume().edit().putLong("k3", 90000).apply();
        PlayerActivity a = open("k3", null).get();
        a.player.a(5400000 - 1000);
        idleFor(1500);
        assertTrue(a.isFinishing());
        assertFalse(resume().contains("k3"));
    }

    @Test
    public void http403BeforePlaybackRetriesWithTheNextAgent() throws Exception {
        // With the server knobs set to block stream 1001 for the stagefright agent, the player
        // ends on userAgentIndex 1. The server sees exactly two stream GETs: the refused one and
        // the retry.
        server.knobs.put("ua_block_id", "1001");
        server.knobs.put("ua_block_agent", "stagefright");
        PlayerActivity a = open("k4", null).get();
        assertEquals(1, a.userAgentIndex);
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("GET /movie/")).count());
    }

    /** A self-signed certificate for localhost, and its key: a throwaway pair that no system root signs. */
    static final String CERT = "MIIBljCCATugAwIBAgIUcKB52x5ilFgGw46TfYXVNqq2wNIwCgYIKoZIzj0EAwIw"
            + "FDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxNzAyNTYwMFoYDzIxMjYxMTIz"
            + "MDI1NjAwWjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjO"
            + "PQMBBwNCAASLhFQ/Zl/1xTfAOMEJ1jmuM6SuhWOGoi5wAC2deBtOoQHdqMynxXil"
            + "ywW4fF5oADXihj+MxAyTbLBSWkEnk3pQo2kwZzAdBgNVHQ4EFgQUN3wdF92sq0Fa"
            + "gmkxwblspU34cjkwHwYDVR0jBBgwFoAUN3wdF92sq0FagmkxwblspU34cjkwDwYD"
            + "VR0TAQH/BAUwAwEB/zAUBgNVHREEDTALgglsb2NhbGhvc3QwCgYIKoZIzj0EAwID"
            + "SQAwRgIhAJlFiW8uNGsdH9JrDil5xqq1AFcb+S+KS8CWR64pMb47AiEAuDLByRUY"
            + "UwwaRrj21PPn5NvfFzVUjxqhlRu37GFObHk=";
    /**
     * Its private key, PKCS#8-encoded and Base64-wrapped to match the EC KeyFactory used below.
     */
    static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgXzJDZ7jTKS6N90dk"
            + "qNbiSg6W1FupAGi6WuzXWA2le6mhRANCAASLhFQ/Zl/1xTfAOMEJ1jmuM6SuhWOG"
            + "oi5wAC2deBtOoQHdqMynxXilywW4fF5oADXihj+MxAyTbLBSWkEnk3pQ";

    @Test
    public void aStreamHostWithAnUntrustedCertificateStaysRefusedAfterTheRetry() throws Exception {
        // Builds an in-memory PKCS12 keystore with empty passwords that holds the EC key, with
        // CERT as its one-certificate chain. The HTTPS server presents this chain.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("k", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))),
                new char[0], new Certificate[]{CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)))});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key material is set on the server side: null trust managers and a null random leave
        // those to the defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        // Binds to loopback on port 0, so the system picks a free port, which the stream URL then
        // reads back.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The handler would answer 200 with no body. The test expects the handshake to fail before
        // any request gets this far.
        https.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        https.start();
        try {
            // Installs the player's TLS handling before the two connection attempts below.
            PlayerActivity.Tls.install();
            URL stream = new URL("https://localhost:" + https.getAddress().getPort() + "/live/1.ts");
            // Both attempts must end in an SSLHandshakeException that isCertError recognises.
            // retryLastFailed gives "localhost" after the first failure and null after the second,
            // so a failing host is retried at most once.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    ((HttpURLConnection) stream.openConnection()).getResponseCode();
                    fail("the untrusted certificate was accepted");
                } catch (SSLHandshakeException e) {
                    assertTrue(PlayerActivity.Tls.isCertError(e));
                }
                // What the player does on a certificate error: one reload of the host that failed.
                assertEquals(attempt == 0 ? "localhost" : null, PlayerActivity.Tls.retryLastFailed());
            }
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            https.stop(0);
        }
    }

    @Test
    public void panelSubtitlesAreListedAndShownInTime() throws Exception {
        // The preferred subtitle language is stored in the same discover_resume file as the
        // positions, under discover_sub_lang.
        resume().edit().putString("discover_sub_lang", "en").apply();
        PlayerActivity a = open("k5", "tt9000501").get();
        waitFor(() -> a.subtitleTrack != null);
        // Two panel subtitle tracks are listed, and index 0 is chosen for "en". After 1500 ms of
        // playback, the first cue's text is in messageView.
        assertEquals(2, a.subtitleTracks.size());
        assertEquals(0, a.subtitleIndex);
        idleFor(1500);
        assertEquals("Where were you last night?", a.messageView.getText().toString());
    }

    @Test
    public void englishAudioIsPickedAndTracksAreNamed() throws Exception {
        PlayerActivity a = open("k6", null).get();
        idleFor(1600);
        // listTracks(1) returns the audio options here. Spanish is listed first, yet English is
        // the entry whose flag in its group's e array is true.
        ArrayList audio = a.listTracks(1);
        assertEquals("Spanish", ((TrackOption) audio.get(0)).label);
        TrackOption en = (TrackOption) audio.get(1);
        assertEquals("English", en.label);
        assertTrue(en.group.e[en.index]);
        // label maps a language code to a name and URL-decodes the text after "#", appending it
        // after a middle dot. When that text is empty, as in "7#", nothing is appended; "pob" maps
        // to Portuguese (Brazil).
        assertEquals("German  ·  Director's cut", DiscoverPlayer.label(new String[]{"de", "3#Director%27s%20cut"}));
        assertEquals("Portuguese (Brazil)", DiscoverPlayer.label(new String[]{"pob", "7#"}));
    }

    @Test
    public void subtitleFilesParseSrtAndWebVtt() {
        // SRT with a byte-order mark and CRLF line ends. The mark is skipped and a cue's lines are
        // joined with <br>, keeping inline tags. The end time is exclusive, so 4000 finds nothing.
        // Hours are read: 01:00:00,500 is 3600500 ms, so 3600600 falls inside "Late".
        SubtitleTrack srt = SubtitleTrack.parse("\uFEFF1\r\n00:00:01,000 --> 00:00:04,000\r\nHello\r\n<i>there</i>\r\n\r\n"
                + "2\r\n01:00:00,500 --> 01:00:02,000\r\nLate\r\n");
        assertEquals("Hello<br><i>there</i>", srt.at(1000));
        assertNull(srt.at(4000));
        assertEquals("Late", srt.at(3600600));
        // WebVTT: the header and NOTE blocks are skipped, a short timing such as 00:02.5 is read
        // as 2500 ms, and cue settings after the end time are ignored. The cue with an unreadable
        // start is dropped, so 8000 finds nothing. At 2950, Short (2500–3000) and Overlap
        // (2900–5000) both apply and are joined.
        SubtitleTrack vtt = SubtitleTrack.parse("WEBVTT\n\nNOTE a note\n\n00:02.5 --> 00:03.000 align:start\nShort\n\n"
                + "bad --> 00:09.000\nSkipped\n\n00:02.900 --> 00:05.000\nOverlap\n");
        assertEquals("Short<br>Overlap", vtt.at(2950));
        assertEquals("Short", vtt.at(2500));
        assertNull(vtt.at(8000));
    }
}
