package app.scene;

/** Fixed switches of the build. */
public final class Config {
    /** The arrow keys in the menus play the "bubble" click. */
    public static boolean clickEnabled = true;
}
