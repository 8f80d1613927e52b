// Stand-in for OpenVPN for Android's (ics-openvpn) de.blinkt.openvpn.VpnProfile: the settings of one
// tunnel as ConfigParser reads them from .ovpn text; only the fields this project reads or fills.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class VpnProfile implements Serializable {
    /** Prefix of a value that holds the inline block's text instead of a file name. */
    public static final String INLINE_TAG = "[[INLINE]]";
    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_USERPASS = 3;
    public static final int TYPE_USERPASS_CERTIFICATES = 5;

    public String mName;
    public String mUsername;
    public String mPassword;
    public int mAuthenticationType = TYPE_CERTIFICATES;
    /** The remotes in config order, each "host port proto". */
    public final List<String> mRemotes = new ArrayList<>();
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString().toLowerCase(Locale.ENGLISH);
    }

    /** True when the tunnel logs in with a user name and password. */
    public boolean needsUserPass() {
        return mAuthenticationType == TYPE_USERPASS || mAuthenticationType == TYPE_USERPASS_CERTIFICATES;
    }
}
