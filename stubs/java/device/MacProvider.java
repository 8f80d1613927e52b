// Host app stand-in: the host's reported device MAC (device.MacProvider): the MAC the host's portal
// registered for this device, kept in "PREF" as "remote_mac"; null when there is none.
package device;

import android.content.Context;

public class MacProvider {
    private final Context context;

    public MacProvider(Context context) {
        this.context = context;
    }

    public String readMac() {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("remote_mac", null);
    }
}
