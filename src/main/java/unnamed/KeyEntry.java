package unnamed;

/**
 * One licence entry of the user's, as the billing service reports it: the hash that
 * Main.labelMatches compares with the one it builds for a label.
 */
public class KeyEntry {
    public final String hash;

    public KeyEntry(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
