package lib.engine.ui;

import lib.engine.resource.ResourcePack;

/** Holder of the menu's image pack. */
public final class UiSprites {
    /** The "menu" pack. */
    public static ResourcePack menuSheet;

    /**
     * Holder of a static field only; never instantiated.
     */
    private UiSprites() {
    }
}
