package core;

import leaf.Leaf;

public final class CoreVersion {
    /** The version that the proxy core reports. */
    public static String getVersion() {
        return Leaf.version();
    }
}
