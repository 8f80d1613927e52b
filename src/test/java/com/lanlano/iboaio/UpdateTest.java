/*
 * Runs Update.start against a local PanelServer and follows the update offer through its states.
 * An APK whose hash differs from its id is dropped and fetched again on a timed schedule; a
 * matching APK raises a dialog. "Later" holds the dialog back until the activity is restarted, and
 * "Update now" starts an install intent for a content URI. An APK of another package is reported
 * as failed. apk builds real APKs with aapt and registers their parse with Robolectric's package
 * manager under a cache path keyed by SHA-256. The server's knobs shape its answers, and its
 * request log and updateStates list record what the app did.
 */
package com.lanlano.iboaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PanelUrl;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An APK made by aapt from a manifest; the package manager reports it as parsed (Robolectric can't read APK signers). */
    File apk(Activity a, String pkg) throws Exception {
        // Each package name gets its own folder, so the two apk calls in the test do not collide.
        File d = tmp.newFolder(pkg);
        Files.write(new File(d, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"999\"><application/></manifest>").getBytes("UTF-8"));
        File out = new File(d, "x.apk");
        // Needs aapt on the PATH and framework-res.apk at this fixed path; a nonzero exit code
        // fails the assertion below.
        Process p = new ProcessBuilder("aapt", "package", "-M", d + "/AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        StringBuilder id = new StringBuilder();
        // Builds the lowercase hex of the APK's SHA-256 digest, two digits per byte and 64
        // characters in all. The parse is registered at cache/apk/<hex>.apk before any download,
        // so the package manager can report it once the file arrives.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(out.toPath()))) id.append(String.format("%02x", b));
        PackageManager pm = a.getPackageManager();
        shadowOf(pm).setPackageArchiveInfo(new File(a.getCacheDir(), "apk/" + id + ".apk").getPath(), pm.getPackageArchiveInfo(out.getPath(), 0));
        return out;
    }

    /**
     * Each 50 ms slice of looper time is paired with 25 ms of real sleep so background threads can
     * progress; settle(500) runs ten slices.
     */
    void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever made and when the latest one is no longer
        // showing.
        return d != null && d.isShowing() ? d : null;
    }

    static TextView text(View v, String s) {
        // Depth-first search for the first TextView whose whole text equals s; returns null if
        // none matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView r = text(((ViewGroup) v).getChildAt(i), s);
            if (r != null) return r;
        }
        return null;
    }

    static long apkGets(PanelServer s) {
        // Counts request lines beginning "GET /update/", which the assertions treat as APK
        // downloads.
        return s.requests().stream().filter(r -> r.startsWith("GET /update/")).count();
    }

    @Test
    public void offerIsVerifiedShownPutOffAndInstalledThenAnotherAppIsRefused() throws Exception {
        PanelServer server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        Activity a = home.get();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        File mine = apk(a, a.getPackageName());
        server.knobs.put("update_apk", mine.getPath());
        server.knobs.put("update_mismatch", "1");
        Update.start(a);
        // A file that differs from its id: no dialog, no new download a minute on, one after two minutes.
        for (int i = 0; i < 100 && apkGets(server) == 0; i++) settle(50);
        settle(500);
        assertEquals(null, shown());
        server.knobs.remove("update_mismatch");
        // 61 seconds of looper time passes the one-minute mark, and the assertions that follow
        // expect still only one download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle(1500);
        assertEquals(1, apkGets(server));
        assertEquals(null, shown());
        // After two more minutes a second download, now without the mismatch knob, must produce
        // the dialog within 200 polls. The server's first state report then ends in " ready ".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        for (int i = 0; i < 200 && shown() == null; i++) settle(50);
        assertEquals(2, apkGets(server));
        Dialog d = shown();
        assertTrue(text(d.getWindow().getDecorView(), "Update available") != null);
        assertTrue(text(d.getWindow().getDecorView(), "Faster TV Guide and bug fixes.") != null);
        assertTrue(server.updateStates.get(0).endsWith(" ready "));

        // Later: nothing on the next check, the dialog again once the app is opened again.
        text(d.getWindow().getDecorView(), "Later").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle(1500);
        assertEquals(null, shown());
        // Cycling the activity from pause back to resume is what brings the held-back dialog back.
        home.pause().stop().restart().start().resume();
        settle(1500);
        d = shown();
        text(d.getWindow().getDecorView(), "Update now").performClick();
        Intent install = shadowOf(a).getNextStartedActivity();
        String name = install.getData().getLastPathSegment();
        // The install URI must be served by the app's provider under apk/. Querying it must report
        // the size of the built APK in OpenableColumns.SIZE.
        assertEquals("content://" + a.getPackageName() + ".provider/apk/" + name, install.getData().toString());
        try (Cursor c = a.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mine.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // An APK of another app is refused and reported, with no dialog.
        server.knobs.put("update_apk", apk(a, "com.other.app").getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Polls until the server holds a second update report, at most 100 times.
        for (int i = 0; i < 100 && server.updateStates.size() < 2; i++) settle(50);
        assertTrue(server.updateStates.get(1).endsWith(" failed A different app (com.other.app)"));
        assertFalse(shown() != null && text(shown().getWindow().getDecorView(), "Update available") != null);
        server.stop();
    }
}
