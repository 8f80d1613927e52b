// Host app stand-in: the host's shared list of locked live category ids (shared.LockedCategories);
// its live lists leave these categories' channels out while parental control is on.
package shared;

import java.util.ArrayList;

public final class LockedCategories {
    public static final ArrayList<String> ids = new ArrayList<>();

    private LockedCategories() {
    }
}
