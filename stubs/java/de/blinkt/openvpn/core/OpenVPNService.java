// Stand-in for OpenVPN for Android's de.blinkt.openvpn.core.OpenVPNService and the tunnel it runs (a
// device): START_SERVICE brings the profile's tunnel up, DISCONNECT_VPN takes it down. The tunnel's
// phases go to files/glass_vpn_state as "PHASE|epochMs" (CONNECTING, CONNECTED, AUTH_FAILED,
// EXITING, NOPROCESS), the line the add-on reads. A profile that logs in with a user name and
// password fails with AUTH_FAILED when either is empty; otherwise the tunnel is up after UP_AFTER ms
// (on the main looper).
// The up tunnel is a VPN network owned by this app where ConnectivityManager lists it. On a device
// VpnService.Builder.establish() does that; this stand-in runs only under Robolectric, whose
// ConnectivityManager lists only what its shadow (ShadowConnectivityManager.addNetwork /
// setNetworkCapabilities / removeNetwork) was given, so the shadow (and ShadowNetworkInfo) is reached by reflection
// (Robolectric is not on the main class path). Without Robolectric the network step is skipped.
// Under Robolectric Context.startService only records the intent: whoever drives the app (the start,
// a test) runs the recorded service intents (Robolectric.buildService(...).create().startCommand).
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    /** How long the tunnel takes to come up. */
    public static final long UP_AFTER = 3000;
    private static final int NET_ID = 4711;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static VpnProfile active;
    private static Runnable pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context c = getApplicationContext();
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            stopTunnel(c);
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnProfile p = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (p == null) {
            state(c, "NOPROCESS");
            stopSelf();
        } else {
            startTunnel(c, p);
        }
        return START_NOT_STICKY;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void startTunnel(final Context c, final VpnProfile p) {
        // A running tunnel is replaced: the old one goes down first.
        if (pending != null) MAIN.removeCallbacks(pending);
        network(c, false);
        active = p;
        state(c, "CONNECTING");
        if (p.needsUserPass() && (empty(p.mUsername) || empty(p.mPassword))) {
            active = null;
            state(c, "AUTH_FAILED");
            return;
        }
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (active != p) return;
                network(c, true);
                state(c, "CONNECTED");
                Log.i("OpenVPN", "connected to " + p.mServerName + ":" + p.mServerPort + (p.mUseUdp ? " udp" : " tcp"));
            }
        };
        MAIN.postDelayed(pending, UP_AFTER);
    }

    private static void stopTunnel(Context c) {
        if (pending != null) MAIN.removeCallbacks(pending);
        pending = null;
        boolean was = active != null;
        active = null;
        network(c, false);
        if (was) state(c, "EXITING");
    }

    private static void state(Context c, String phase) {
        try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), "glass_vpn_state"))) {
            out.write((phase + "|" + System.currentTimeMillis() + "\n").getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("OpenVPN", "state: " + e);
        }
    }

    private static void network(Context c, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        Object shadow;
        try {
            shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, cm);
        } catch (Throwable notRobolectric) {
            return;
        }
        try {
            Network net = new Network(NET_ID);
            if (up) {
                // NetworkInfo's own constructor needs static state Robolectric leaves out: its shadow makes one.
                NetworkInfo ni = (NetworkInfo) Class.forName("org.robolectric.shadows.ShadowNetworkInfo")
                        .getMethod("newInstance", NetworkInfo.DetailedState.class, int.class, int.class, boolean.class,
                                NetworkInfo.State.class)
                        .invoke(null, NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                                NetworkInfo.State.CONNECTED);
                NetworkCapabilities nc = new NetworkCapabilities()
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .setOwnerUid(android.os.Process.myUid());
                shadow.getClass().getMethod("addNetwork", Network.class, NetworkInfo.class).invoke(shadow, net, ni);
                shadow.getClass().getMethod("setNetworkCapabilities", Network.class, NetworkCapabilities.class)
                        .invoke(shadow, net, nc);
            } else {
                shadow.getClass().getMethod("removeNetwork", Network.class).invoke(shadow, net);
            }
        } catch (Throwable t) {
            Log.e("OpenVPN", "network: " + t);
        }
    }
}
