// Stand-in for OpenVPN for Android's de.blinkt.openvpn.LaunchVPN: the activity that starts the profile
// named by the shortcut UUID extra through OpenVPNService, then finishes. The VpnService consent
// step (VpnService.prepare) belongs to the device and is taken as given here.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (Intent.ACTION_MAIN.equals(in.getAction())) {
            VpnProfile p = ProfileManager.get(this, in.getStringExtra(EXTRA_KEY));
            if (p == null) {
                Log.e("OpenVPN", "no profile " + in.getStringExtra(EXTRA_KEY));
            } else {
                startService(new Intent(this, OpenVPNService.class)
                        .setAction(OpenVPNService.START_SERVICE)
                        .putExtra(EXTRA_KEY, p.getUUIDString()));
            }
        }
        finish();
    }
}
