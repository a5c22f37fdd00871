/*
 * Checks the dialog and save paths through their static entry points. Dialogs keeps one box in
 * static state, so each test opens a box, feeds key codes through update and reads the answer
 * before closing it. The save test uses Harness to back up and reset Game's private fields, writes
 * keys, commits, reloads from the record store and then restores the old data.
 */
package app.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import lib.engine.core.Dialogs;
import lib.engine.core.Game;
import org.junit.Test;

/** The engine branches the game rests on: dialog answers and the save record. */
public class EngineTest {

    @Test
    public void confirmIsAcceptedOrDeclinedBySoftKeys() {
        Dialogs.showConfirm("?", "yes", "no");
        // The test treats -6 as accepting and -7 as declining; -1 leaves a confirm box open.
        Dialogs.update(-1);
        assertTrue("other keys leave it open", Dialogs.isActive());
        Dialogs.update(-6);
        assertFalse(Dialogs.isActive());
        assertTrue(Dialogs.isAccepted());
        assertFalse(Dialogs.isDeclined());
        Dialogs.showConfirm("?", "yes", "no");
        assertFalse("a new box forgets the old answer", Dialogs.isAccepted());
        Dialogs.update(-7);
        assertTrue(Dialogs.isDeclined());
        assertFalse(Dialogs.isAccepted());
        // dismiss clears the answer as well.
        Dialogs.dismiss();
        assertFalse(Dialogs.isDeclined());
    }

    @Test
    public void timedMessageClosesAfterItsFramesOrOnAKey() {
        Dialogs.showMessage("m", 3);
        // A duration of 3 closes the box on the third update with no key.
        Dialogs.update(Harness.NONE);
        Dialogs.update(Harness.NONE);
        assertTrue(Dialogs.isActive());
        Dialogs.update(Harness.NONE);
        assertFalse(Dialogs.isActive());
        Dialogs.showMessage("m", -1);
        for (int i = 0; i < 50; i++) {
            Dialogs.update(Harness.NONE);
        }
        assertTrue("-1 waits for a key", Dialogs.isActive());
        Dialogs.update(56);
        assertFalse(Dialogs.isActive());
        assertFalse("a message has no answer", Dialogs.isAccepted());
    }

    @Test
    public void choiceMovesWrapsAndPicks() {
        Dialogs.showChoice("c", new String[] {"a", "b", "c"});
        Dialogs.update(-1);
        assertEquals("up from the first wraps", 2, Dialogs.getSelection());
        Dialogs.update(56);
        Dialogs.update(-2);
        assertEquals(1, Dialogs.getSelection());
        // -7 declines a confirm but leaves a choice open; 53 then accepts entry 1.
        Dialogs.update(-7);
        assertTrue("no cancel key", Dialogs.isActive());
        Dialogs.update(53);
        assertTrue(Dialogs.isAccepted());
        assertEquals(1, Dialogs.getSelection());
        Dialogs.dismiss();
    }

    /* Keys are (offset << 4) | width, big-endian, in one record that loadRecord() reads back. */
    @Test
    public void saveKeysRoundTripThroughTheRecordStore() throws Exception {
        Harness.start();
        // Keeps the first 128 bytes of the current save data to write back at the end.
        byte[] kept = Arrays.copyOf((byte[]) Harness.get(null, Game.class, "saveData"), 128);
        // word is offset 112 width 4 (112 << 4 | 4 = 1796) and flag is offset 126 width 1; index i
        // lands at offset + i × width, so word index 1 is bytes 116 to 119 and flag index 0 is
        // byte 126.
        int word = 112 << 4 | 4, flag = 126 << 4 | 1;
        Game.save(0x01020304, word, 1);
        Game.save(-5, word, 2);
        Game.save(200, flag, 0);
        Game.commit();
        // Zeroing the buffer and recordId makes loadRecord fetch everything from the stored
        // record.
        Harness.set(null, Game.class, "saveData", new byte[128]);
        Harness.set(null, Game.class, "recordId", 0);
        Game.loadRecord();
        assertEquals(0x01020304, Game.load(word, 1));
        assertEquals("four bytes are signed", -5, Game.load(word, 2));
        assertEquals("one byte is unsigned", 200, Game.load(flag, 0));

        byte[] rec = Harness.record();
        assertTrue(rec.length >= 97);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(rec, 116, 120));
        assertEquals((byte) 200, rec[126]);

        // Writes the kept data back and commits it so later runs see the old record.
        Harness.set(null, Game.class, "saveData", kept);
        Game.commit();
    }
}
