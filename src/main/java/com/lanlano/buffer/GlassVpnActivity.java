package com.lanlano.buffer;

import android.content.Context;

import com.fenvozo.livestore.models.AppInfoModel;

import store.PreferenceStore;

/** Sizes for the add-on's cards, and the subscription expiry the heartbeat reports. */
public final class GlassVpnActivity {
    private GlassVpnActivity() {
    }

    /** The add-on's dp helper (Dimens.dp). */
    public static float dp(Context c, float v) {
        return Dimens.dp(c, v);
    }

    /** The subscription expiry from the host's app info, URL-encoded; "" when unknown. */
    public static String expiry(Context c) {
        try {
            AppInfoModel info = new PreferenceStore(c).getAppInfo();
            return info == null ? "" : ActivityTracker.urlEncode(info.getExpired_date());
        } catch (Throwable t) {
            return "";
        }
    }
}
