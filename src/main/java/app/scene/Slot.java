package app.scene;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.engine.data.Assets;
import lib.engine.gfx.Primitives;

/**
 * One of the eight characters; the four seats hold the same objects. It keeps the unlock flag,
 * the four skills, the mood shown by the table figure and the character's chat lines.
 */
public final class Slot {
    // Gold needed to unlock each character; character 0 is always owned.
    private static final int[] prices = {0, 100, 300, 500, 1000, 2000, 3000, 5000};
    // Picks the g_* (true) or b_* (false) voice set.
    private static final boolean[] females = {false, true, false, true, false, true, false, true};
    // Images per facing in the "new" pack: 8 characters x 8, then the shared mood faces at 64.
    private static final int FACING_IMAGES = 73;

    private byte index;
    private boolean owned;
    private RoomTier[] skills;
    private byte mood;

    /**
     * Skill k of character i is RoomTier id k * 8 + i, so the skill slot sets the tier: 0 before
     * play, 1 during play, 2 passive, 3 instant win.
     */
    public Slot(byte index) {
        this.index = index;
        skills = new RoomTier[4];
        for (int k = 0; k < skills.length; k++) {
            // Character 2 gets skill ids 2, 10, 18 and 26, one per tier.
            skills[k] = new RoomTier(k * 8 + index);
        }
    }

    public final byte getRole() {
        return index;
    }

    public final boolean isOwned() {
        return owned;
    }

    public final void setOwned(boolean owned) {
        this.owned = owned;
    }

    public final int getPrice() {
        // index must be 0 to 7, because both tables hold eight entries.
        return prices[index];
    }

    public final RoomTier[] getSkills() {
        return skills;
    }

    public final boolean isFemale() {
        return females[index];
    }

    public final void setMood(byte mood) {
        setMood(mood, false);
    }

    /**
     * Moods: 0 neutral, 1 and 2 idle, 3 and 4 unhappy, 5 happy. A mood stays until the next call;
     * the result screen passes hold, which keeps it the same way.
     */
    public final void setMood(byte mood, boolean hold) {
        this.mood = mood;
    }

    /**
     * The character's line for a mood: raw entries 7 to 14, one per character, one line per
     * mood. Null when the texts are not loaded.
     */
    public final String getLine(byte mood) {
        // When the texts are not loaded or this character has no entry, the result is null rather
        // than an exception.
        if (Resources.chatLines == null || Resources.chatLines[index] == null) {
            return null;
        }
        return Resources.chatLines[index].getText(mood);
    }

    /**
     * Draws the portrait (head pack), covered by a translucent dark rectangle when dim.
     */
    public final void draw(Graphics g, int x, int y, int anchor, boolean dim) {
        Image image = Resources.headSheet.getImage(index);
        if (image == null) {
            return;
        }
        g.drawImage(image, x, y, anchor);
        if (dim) {
            int w = image.getWidth();
            int h = image.getHeight();
            if ((anchor & Graphics.HCENTER) != 0) {
                // Rebuild the top-left corner from the anchor so the dim rectangle covers exactly
                // the drawn image. For example, HCENTER at x 100 with width 40 starts at 80.
                x -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= w;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= h / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= h;
            }
            Primitives.fillTranslucent(x, y, w, h, 0x000000, 50);
        }
    }

    /**
     * Draws the whole seated figure for a facing (0 right, 1 front, 2 left, 3 back), as on the
     * seat map: "new" image facing * 73 + index * 8.
     */
    public final void draw(Graphics g, int x, int y, int anchor, byte facing) {
        // Facing 2, character 3 gives image 2 * 73 + 3 * 8 = 170.
        Image image = Assets.newSheet.getImage(facing * FACING_IMAGES + index * 8);
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * The table figure's layer behind the table edge: roledata frame (index * 4 + facing) * 2.
     */
    public final void drawBack(int x, int y, byte facing) {
        if (Resources.roleData == null) {
            return;
        }
        // Back layers are even frames and front layers odd. Character 1 facing 3 uses frames 14
        // and 15. Eight characters, four facings and two layers fill frames 0 to 63, which is why
        // the faces start at 64.
        Resources.roleData.setFrame((index * 4 + facing) * 2);
        Resources.roleData.drawFrame(x, y, 0, -1);
    }

    /**
     * The layer in front of the table edge (frame after the back one), then the face for the
     * current mood: roledata frame 64 + facing * 6 + mood.
     */
    public final void drawFront(int x, int y, byte facing) {
        if (Resources.roleData == null) {
            return;
        }
        Resources.roleData.setFrame((index * 4 + facing) * 2 + 1);
        Resources.roleData.drawFrame(x, y, 0, -1);
        // There are six moods per facing. Facing 1 with mood 5 is frame 64 + 6 + 5 = 75.
        Resources.roleData.setFrame(64 + facing * 6 + mood);
        Resources.roleData.drawFrame(x, y, 0, -1);
    }
}
