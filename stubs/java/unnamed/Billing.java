package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the app store's billing service, which cannot be had here. It reports the user's
 * licence entries, and the user has bought nothing: the list is empty, so every licence check
 * answers unpaid.
 */
public class Billing {
    public static final List<KeyEntry> entries = new ArrayList<>();

    public static List<KeyEntry> getEntries() {
        return entries;
    }
}
