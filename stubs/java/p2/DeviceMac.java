// Host app stand-in: the host's device MAC helper (p2.DeviceMac): the MAC stored at login in "PREF"
// ("mac_address"); when missing, one made from the device's ANDROID_ID and stored.
package p2;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Locale;

public class DeviceMac {
    private final Context context;

    public DeviceMac(Context context) {
        this.context = context;
    }

    public String address() {
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        String mac = p.getString("mac_address", "");
        if (!mac.isEmpty()) return mac;
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        int h = (aid == null ? "" : aid).hashCode();
        mac = String.format(Locale.US, "00:1A:79:%02X:%02X:%02X", (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF);
        p.edit().putString("mac_address", mac).apply();
        return mac;
    }
}
