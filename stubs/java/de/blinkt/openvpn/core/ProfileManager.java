// Stand-in for OpenVPN for Android's de.blinkt.openvpn.core.ProfileManager: keeps the temporary
// (unsaved) profile that LaunchVPN and OpenVPNService look up by UUID.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static VpnProfile tmpprofile;

    public static void setTemporaryProfile(Context c, VpnProfile tmp) {
        tmpprofile = tmp;
    }

    public static VpnProfile get(Context c, String uuid) {
        VpnProfile p = tmpprofile;
        return p != null && uuid != null && uuid.equals(p.getUUIDString()) ? p : null;
    }
}
