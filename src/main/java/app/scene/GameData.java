package app.scene;

/**
 * The two options toggles (ui images 37 and 38). GameHost copies them to chatEnabled (the seats'
 * chat bubbles) and expressionsEnabled (the seats' faces) and keeps them in the save record.
 */
public final class GameData {
    /**
     * GameHost.saveSettings keeps these at save offsets 5 and 6.
     */
    public static boolean chatOption = true;
    public static boolean facesOption = true;
}
