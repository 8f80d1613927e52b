/*
 * Runs as one JUnit test started from main through JUnitCore. The args file's first line names a
 * screen, as a short key or a class name. The lines that follow set intent extras, server knobs
 * and preferences before login; every line after the first other line is an action applied once
 * the screen opens. A stack of activity controllers stands for the back stack: open pushes onto
 * it, while follow opens activities the app started and pops finished ones. settle advances the
 * looper in 50 ms steps and draws frames. apply carries out key presses, clicks, typing, waits,
 * knobs, preferences and phone scans, and report prints the visible text, dialog, toasts, focus
 * and server records before screenshot writes the PNG.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.PanelUrl;
import com.fenvozo.livestore.apps.LTVApp;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import panel.PanelServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the add-on inside the host app stand-in under Robolectric. Started by start.sh,
 * which writes the screen and the actions, one per line, to the file named by -Dstart.argsFile.
 * It starts the panel and provider stand-in on 127.0.0.1, points PanelUrl._panelUrl at it, logs the
 * host in, opens the screen, applies the actions, prints what the screen shows and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Maps short screen names to activity class names. run passes any name not listed here through
     * unchanged as a class name.
     */
    static final Map<String, String> SCREENS = new HashMap<>();

    static {
        String host = "com.fenvozo.livestore.activities.";
        SCREENS.put("home", host + "HomeActivity");
        SCREENS.put("movie", host + "MovieInfoActivity");
        SCREENS.put("series", host + "SeriesInfoActivity");
        SCREENS.put("live", host + "LiveActivity");
        SCREENS.put("login", host + "LoginActivity");
        SCREENS.put("sports", host + "SportsWebActivity");
        SCREENS.put("discover", "com.lanlano.discover.DiscoverActivity");
        SCREENS.put("details", "com.lanlano.discover.DetailsActivity");
        SCREENS.put("person", "com.lanlano.discover.PersonActivity");
        SCREENS.put("player", "com.lanlano.discover.PlayerActivity");
        SCREENS.put("guide", "com.lanlano.iboaio.guide.GuideActivity");
        SCREENS.put("phone", "com.lanlano.iboaio.PhoneCtlActivity");
    }

    /**
     * Controllers in the order opened; the last is the screen on top, and only follow removes
     * entries.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    PanelServer server;
    /**
     * Frame size in pixels, matching the 960x540 mdpi qualifier above.
     */
    static final int W = 960, H = 540;
    /**
     * Created on the first frame() and reused for every frame after it.
     */
    Canvas frame;

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println("START FAILED: " + f.getTrace()));
        // The exit code is 0 only when the test passed, so start.sh can check the result.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The start.argsFile property must be set; each line of the file is one entry.
        List<String> args = Files.readAllLines(new File(System.getProperty("start.argsFile")).toPath());
        // An empty file opens home and applies no actions.
        String screen = args.isEmpty() ? "home" : args.get(0).trim();
        Application app = RuntimeEnvironment.getApplication();
        // A TV: the leanback feature, and the remote's keys (no touch mode).
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        server = PanelServer.start(0);
        // Answers come a little later, as over a network: after the screen that asked shows.
        server.knobs.put("delay_ms", "150");
        PanelUrl._panelUrl = server.baseUrl();
        System.out.println("panel and provider stand-in at " + server.baseUrl());
        Intent intent = new Intent();
        // Both loops share i: the first stops at the first line that is not an extra, knob or
        // pref, and the second applies actions from that line on.
        int i = 1;
        for (; i < args.size(); i++) {
            String a = args.get(i).trim();
            if (a.startsWith("extra:")) {
                // Form extra:name=value. {base} becomes the server's base URL, and an int: prefix
                // makes an int extra; for example, extra:id=int:5 puts the int 5. A line without
                // "=" throws here.
                String[] kv = a.substring(6).split("=", 2);
                String val = kv[1].replace("{base}", server.baseUrl());
                if (val.startsWith("int:")) intent.putExtra(kv[0], Integer.parseInt(val.substring(4)));
                else intent.putExtra(kv[0], val);
            } else if (a.startsWith("knob:") || a.startsWith("pref:")) {
                apply(a);
            } else {
                // The first action ends setup; extra lines placed after it reach apply and are
                // printed as unknown actions.
                break;
            }
        }
        // The host's login, after the knobs: it stores the playlist and the app info they shape.
        LTVApp.login(app, server.baseUrl(), "demo", "demo");
        // With touch mode off, focus behaves as it does under a remote's keys.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        String cls = SCREENS.getOrDefault(screen, screen);
        intent.setClassName(app, cls);
        open(intent);
        // Gives the delayed answers time to arrive and the screen time to fill before any action
        // runs.
        settle(1500);
        for (; i < args.size(); i++) {
            String a = args.get(i).trim();
            // Blank lines are skipped; every other line is echoed, applied and followed by 300 ms
            // of settling.
            if (a.isEmpty()) continue;
            System.out.println("> " + a);
            apply(a);
            settle(300);
        }
        report();
        server.stop();
    }

    void open(Intent intent) throws Exception {
        // The intent must name a component. An unknown class throws ClassNotFoundException, which
        // follow catches and logs.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The previous top is paused and stopped but not destroyed, so follow can restart it when
        // the new screen finishes.
        if (!stack.isEmpty()) top().pause().stop();
        // As on a device, the screen shows before the answers to what it asked for come.
        server.knobs.put("hold", "1");
        ActivityController<? extends Activity> ctl;
        try {
            ctl = Robolectric.buildActivity(c, intent).setup();
        } finally {
            server.knobs.remove("hold");
        }
        stack.add(ctl);
        System.out.println("opened " + c.getName());
    }

    ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    Activity current() {
        return top().get();
    }

    /** Runs the main looper and lets background threads finish, for ms of real and simulated time. */
    void settle(long ms) throws Exception {
        // Each step sleeps 50 ms of real time, advances 50 ms of looper time and then follows
        // started activities and services. Frames are drawn at t = 0, 250, 500 and so on, so
        // settle(300) draws two frames and settle(1500) six.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            if (t % 250 == 0 && !stack.isEmpty()) frame();
        }
    }

    /** Draws the screen as a device does every frame: views that load their content in onDraw start here. */
    void frame() {
        View root = current().getWindow().getDecorView();
        if (frame == null) frame = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        // The root is measured at exactly W by H and laid out at the origin each time, so views
        // see a full-size screen before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, W, H);
        root.draw(frame);
    }

    /** Opens an activity the current one started, and returns to the one below when it finished. */
    void follow() throws Exception {
        // Nothing is followed before the first screen opens.
        if (stack.isEmpty()) return;
        // Takes at most one started activity per call; any others are handled on later settle
        // steps.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            if (next.getComponent() != null) {
                try {
                    open(next);
                } catch (ClassNotFoundException e) {
                    System.out.println("started (not openable here): " + next);
                }
            } else {
                // Intents with no component are only logged, along with their data URI.
                System.out.println("started intent: " + next + " data=" + next.getData());
            }
        }
        // Robolectric only records startService: run each started service as the device would.
        for (Intent svc; (svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Robolectric.buildService(Class.forName(svc.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), svc).create().startCommand(0, 1);
                System.out.println("ran service " + svc.getComponent().getClassName() + " " + svc.getAction());
            } catch (Exception e) {
                System.out.println("started service (not runnable here): " + svc);
            }
        }
        // Pops finishing screens while more than one remains, so the bottom screen always stays.
        // Each popped controller is destroyed, and the one beneath it is restarted and resumed.
        while (stack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            System.out.println("finished " + done.get().getClass().getName());
            top().restart().start().resume();
        }
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was made and also when the latest one has been dismissed.
        return d != null && d.isShowing() ? d : null;
    }

    View root() {
        Dialog d = dialog();
        // Actions go to the showing dialog if there is one, otherwise to the top screen.
        return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    void apply(String a) throws Exception {
        // Actions take the form name:value, split at the first colon; with no colon the value is
        // "".
        String[] p = a.split(":", 2);
        String v = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "key":
            case "longkey": {
                // Accepts key names with or without the KEYCODE_ prefix, e.g. "DPAD_UP" or
                // "KEYCODE_DPAD_UP".
                int code = KeyEvent.keyCodeFromString(v.startsWith("KEYCODE_") ? v : "KEYCODE_" + v);
                // The target is chosen once, so every event of one press goes to the same window
                // even if a dialog opens or closes partway through.
                Dialog d = dialog();
                KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0);
                dispatch(d, down);
                if (p[0].equals("longkey")) {
                    // A long press sends 20 repeats 50 ms apart, settling between each, and flags
                    // the 10th, at 500 ms, as the long press; the up follows at event time 1000.
                    for (int r = 1; r <= 20; r++) {
                        settle(50);
                        dispatch(d, KeyEvent.changeTimeRepeat(down, 50L * r, r, r == 10 ? KeyEvent.FLAG_LONG_PRESS : 0));
                    }
                }
                dispatch(d, new KeyEvent(0, p[0].equals("longkey") ? 1000 : 50, KeyEvent.ACTION_UP, code, 0));
                break;
            }
            case "click": {
                View view = find(root(), v);
                // Looks in the dialog first, then falls back to the screen behind it.
                if (view == null && dialog() != null) view = find(current().getWindow().getDecorView(), v);
                if (view == null) {
                    System.out.println("no view shows '" + v + "'");
                } else if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int pos = list.getPositionForView(view);
                    list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
                } else {
                    view.performClick();
                }
                break;
            }
            case "type": {
                View f = root().findFocus();
                // Uses the focused EditText if there is one, else the first EditText found
                // depth-first; if none is found the action does nothing.
                EditText e = f instanceof EditText ? (EditText) f : (EditText) findType(root(), EditText.class);
                if (e != null) e.setText(v);
                break;
            }
            case "wait":
                settle(Long.parseLong(v));
                break;
            case "knob": {
                String[] kv = v.split("=", 2);
                // Form name=value, split at the first "="; the server reads the stored knob when
                // shaping its answers.
                server.knobs.put(kv[0], kv[1]);
                if (kv[0].equals("update_apk")) {
                    // Robolectric's package manager can't read APK signers (it answers null when asked for
                    // them): it reports the offered APK, once downloaded, as its plain parse. "Install unknown
                    // apps" is on for the app.
                    Application app = RuntimeEnvironment.getApplication();
                    StringBuilder id = new StringBuilder();
                    // Lowercase hex of the file's SHA-256, naming the cache/apk/<hex>.apk path
                    // where the parse is registered.
                    for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(kv[1]).toPath())))
                        id.append(String.format("%02x", b));
                    shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "apk/" + id + ".apk").getPath(),
                            app.getPackageManager().getPackageArchiveInfo(kv[1], 0));
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                }
                break;
            }
            case "pref": {
                // Form file:key=value. "true" and "false" are stored as booleans, int: and long:
                // prefixes as numbers, and anything else as a string; for example,
                // pref:PREF:volume=int:7 puts the int 7 into the PREF file.
                String[] fk = v.split(":", 2);
                String[] kv = fk[1].split("=", 2);
                SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(fk[0], Context.MODE_PRIVATE);
                if (kv[1].equals("true") || kv[1].equals("false")) sp.edit().putBoolean(kv[0], Boolean.parseBoolean(kv[1])).commit();
                else if (kv[1].startsWith("int:")) sp.edit().putInt(kv[0], Integer.parseInt(kv[1].substring(4))).commit();
                else if (kv[1].startsWith("long:")) sp.edit().putLong(kv[0], Long.parseLong(kv[1].substring(5))).commit();
                else sp.edit().putString(kv[0], kv[1]).commit();
                break;
            }
            case "phone": {
                // What the user's phone does: scan the QR code on the screen, then save on the phone page.
                String link = scanQr(root());
                // Expects a readable QR code on screen whose link carries a phone query parameter,
                // which is used as the save request's token.
                String token = Uri.parse(link).getQueryParameter("phone");
                // The action's value must be JSON object text; the token is added to it before the
                // body is posted.
                org.json.JSONObject body = new org.json.JSONObject(v).put("token", token);
                HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/device/phone.php?act=save").openConnection();
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes("UTF-8"));
                // getResponseCode completes the request and waits for the server's status.
                System.out.println("phone scanned " + link + " and saved: HTTP " + c.getResponseCode());
                break;
            }
            default:
                System.out.println("unknown action " + a);
        }
    }

    /** Sends the key to the dialog or the screen; an unhandled D-pad press moves the focus, as the view root does. */
    String scanQr(View v) throws Exception {
        // Only ImageViews holding a BitmapDrawable are decoded. An image that is not a QR code
        // returns null, so the search goes on to the next view.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            try {
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
            } catch (Exception notQr) {
                return null;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String r = scanQr(((ViewGroup) v).getChildAt(i));
                // The first QR code found in depth-first order is returned.
                if (r != null) return r;
            }
        }
        return null;
    }

    void dispatch(Dialog d, KeyEvent e) {
        // Sets the activity's current focus to the view that holds focus in the window before the
        // key is dispatched.
        shadowOf(current()).setCurrentFocus(current().getWindow().getDecorView().findFocus());
        boolean handled = d != null ? d.dispatchKeyEvent(e) : current().dispatchKeyEvent(e);
        int dir = 0;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: dir = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: dir = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_UP: dir = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: dir = View.FOCUS_DOWN; break;
            default:
        }
        // Focus moves only for an unhandled D-pad key-down; key-ups and other keys stop here.
        if (handled || dir == 0 || e.getAction() != KeyEvent.ACTION_DOWN) return;
        View root = root();
        View focused = root.findFocus();
        View next = focused != null ? focused.focusSearch(dir) : null;
        // With a focused view but no neighbour in that direction, focus stays where it is; with
        // nothing focused, the root is asked to take focus.
        if (next != null) next.requestFocus(dir);
        else if (focused == null) root.requestFocus(dir);
    }

    View find(View v, String want) {
        // Hidden views and everything under them are skipped.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The text must match exactly after trimming. The nearest clickable ancestor is returned,
        // so the click lands on the view that handles it.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(want)) return clickable(v);
        if (v.getId() > 0) {
            try {
                // Also matches by resource entry name, e.g. "iv_qr". Ids without an entry name
                // throw, and the exception is ignored.
                if (v.getResources().getResourceEntryName(v.getId()).equals(want)) return v;
            } catch (Exception ignored) {
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), want);
                if (r != null) return r;
            }
        }
        return null;
    }

    View clickable(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            // Walks up to the first clickable view or direct list row; if neither is found, the
            // text view itself is used.
            if (c.isClickable() || c.getParent() instanceof AdapterView) return c;
        }
        return v;
    }

    View findType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findType(((ViewGroup) v).getChildAt(i), type);
                if (r != null) return r;
            }
        }
        return null;
    }

    void report() throws Exception {
        Activity a = current();
        // A finishing top screen is only possible here when it is the last one left, since follow
        // keeps the bottom screen.
        System.out.println("== screen: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        print(a.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("== dialog:");
            print(d.getWindow().getDecorView(), "  ");
        }
        // Prints every toast the application recorded during the run, not only the latest.
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("== toast: " + textOf(t));
        }
        View focus = root().findFocus();
        if (focus != null) System.out.println("== focus: " + describe(focus));
        // Each server list is read while holding its own lock.
        synchronized (server.beats) {
            for (Map<String, String> beat : server.beats) {
                StringBuilder b = new StringBuilder("== panel beat:");
                beat.forEach((k, val) -> b.append(' ').append(k).append('=').append(val));
                System.out.println(b);
            }
        }
        synchronized (server.updateStates) {
            for (String u : server.updateStates) {
                // The padding guarantees four fields from the split. For example, "r 7 ready "
                // gives id=7, state=ready and an empty why, while "r 7 failed A different app (x)"
                // keeps the whole reason in why.
                String[] f = (u + "   ").split(" ", 4);
                System.out.println("== panel update report: id=" + f[1] + " state=" + f[2] + " why=" + f[3].trim());
            }
        }
        screenshot(a, d);
    }

    String textOf(Toast t) {
        View v = t.getView();
        // A toast whose view is a TextView gives its text directly. Otherwise the shadow's text
        // field is read by reflection, falling back to the latest toast's text if that fails.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        try {
            java.lang.reflect.Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(org.robolectric.shadow.api.Shadow.extract(t)));
        } catch (Exception e) {
            return ShadowToast.getTextOfLatestToast();
        }
    }

    void print(View v, String indent) {
        // Only visible views with non-empty trimmed text are printed, all at the same indent,
        // without nesting.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString().trim();
            if (!s.isEmpty()) System.out.println(indent + describe(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    String describe(View v) {
        String id = "";
        if (v.getId() > 0) {
            try {
                id = "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
            } catch (Exception ignored) {
            }
        }
        // Newlines become " / " so each view prints on one line; views that are not TextViews show
        // their class name.
        String text = v instanceof TextView ? "\"" + ((TextView) v).getText().toString().trim().replace("\n", " / ") + "\"" : v.getClass().getSimpleName();
        return id + text + (v instanceof Checkable && ((Checkable) v).isChecked() ? " [checked]" : "") + (v.isFocused() ? " [focused]" : "");
    }

    void screenshot(Activity a, Dialog d) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = W, h = H;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.BLACK);
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        root.draw(c);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is measured at most three quarters of the width and the full height, then
            // drawn centred over a translucent dark layer. For example, a 480x200 dialog is drawn
            // at (240, 170).
            dv.measure(View.MeasureSpec.makeMeasureSpec(w * 3 / 4, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            int dw = dv.getMeasuredWidth(), dh = dv.getMeasuredHeight();
            dv.layout(0, 0, dw, dh);
            c.drawColor(0x99000000);
            c.save();
            c.translate((w - dw) / 2f, (h - dh) / 2f);
            dv.draw(c);
            c.restore();
        }
        // The start.png property names the output file, which defaults to target/screen.png;
        // missing parent folders are created.
        File out = new File(System.getProperty("start.png", "target/screen.png"));
        out.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }
}
