package lib.engine.data;

import lib.engine.resource.ResourcePack;

/** Holder of the shared "new" image pack. */
public final class Assets {
    /** The "new" pack. */
    public static ResourcePack newSheet;

    /**
     * Holder of a static field only; never instantiated.
     */
    private Assets() {
    }
}
