// Host app stand-in: the host's Live TV screen for phones
// (com.fenvozo.livestore.activities.mobile.LiveMobileActivity); the same lists as LiveActivity.
package com.fenvozo.livestore.activities.mobile;

import com.fenvozo.livestore.activities.LiveActivity;

public class LiveMobileActivity extends LiveActivity {
}
