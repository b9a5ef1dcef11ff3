/*
 * Drives the main menu's sound and language entries and checks what each changes: the saved slots,
 * the sound player, the menu labels and the bytes of record store o. The language test first
 * writes a second locale file into the test classes folder. It then checks that the phone's locale
 * picks that file, switches to it from the menu and switches back. The file is deleted once all
 * tests of the class have run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sound on/off and the language, from the main menu. */
public class SettingsTest {

    /**
     * The language test writes this as the locale at index 1 (English is 0), and it is removed
     * after the class.
     */
    static final File SECOND_LANGUAGE = new File("target/test-classes/l1");

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @AfterClass
    public static void removeTheLanguage() {
        SECOND_LANGUAGE.delete();
    }

    /**
     * The items of the screen that the menu dialog currently shows, so an entry's label can be
     * checked by its position.
     */
    static String[] menuLabels() throws Exception {
        return (String[]) Phone.field(Phone.field(Dialog.class, "screen"), "items");
    }

    /** The option bytes kept in record store o: language, sound. */
    static int[] options() throws Exception {
        // Opens record store o and reads its first two bytes as language and sound, then closes
        // the streams so the next read starts afresh.
        DataInputStream is = SaveManager.openReader("o");
        int[] o = { is.readByte(), is.readByte() };
        SaveManager.closeStreams();
        return o;
    }

    @Test
    public void aLanguageFilePutBesideEnglishIsListedAndChangesEveryText() throws Exception {
        // a locale file as the build makes them: code, name, 196 offsets, 196 strings
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // b collects the strings and f the header with its offsets; the offsets have to be known
        // before the body can follow the header.
        DataOutputStream b = new DataOutputStream(body);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeUTF("fr-FR");
        f.writeUTF("Francais");
        // Offsets count from the start of the file: the header written so far plus 196 four-byte
        // ints. "fr-FR" takes 2+5 bytes and "Francais" 2+8, so start is 17 + 784 = 801. String
        // id's offset is 801 plus the bytes of body written before it.
        int start = file.size() + 196 * 4;
        for (int id = 0; id < 196; id++) {
            f.writeInt(start + body.size());
            // Only ids 10 and 13 get real words, so the test can look for the new game label after
            // the switch.
            b.writeUTF(id == 10 ? "Nouvelle partie" : id == 13 ? "Langue" : "fr " + id);
        }
        f.write(body.toByteArray());
        FileOutputStream out = new FileOutputStream(SECOND_LANGUAGE);
        out.write(file.toByteArray());
        out.close();

        // the phone's own language, where a file matches it, is the first start's
        System.setProperty("microedition.locale", "fr-CA");
        // A locale of fr-CA is matched to the file coded fr-FR and gives its index 1; de-DE has no
        // file and gives -1.
        assertEquals(1, ResourceLoader.findLocale());
        System.setProperty("microedition.locale", "de-DE");
        assertEquals(-1, ResourceLoader.findLocale());

        Phone.choose(MenuController.LANGUAGE);
        assertEquals("English", menuLabels()[0]);
        assertEquals("Francais", menuLabels()[1]);
        // Down ('8') to the second entry, then fire ('5') to pick it; slot 2 then holds the chosen
        // index.
        Phone.press('8');
        Phone.press('5');
        assertEquals(1, SaveManager.getSlotValue(2));
        assertEquals("Nouvelle partie", ResourceLoader.getString(10));
        assertEquals("Nouvelle partie", menuLabels()[0]);
        // The choice is also saved as the first byte of record o.
        assertEquals(1, options()[0]);
        // and back
        Phone.choose(MenuController.LANGUAGE);
        // Up ('2') back to English; the labels are rebuilt from English strings at once.
        Phone.press('2');
        Phone.press('5');
        assertEquals(ResourceLoader.getString(10), menuLabels()[0]);
        assertEquals("New game", ResourceLoader.getString(10));
        assertEquals(0, options()[0]);
    }

    @Test
    public void theSoundEntrySwitchesThePlayer() throws Exception {
        assertTrue(Phone.diva.soundPlayer.enabled);
        Phone.choose(MenuController.SOUND);
        // Slot 3 holds 1 while sound is off. The entry's label switches between strings 11 and 12,
        // and the second byte of record o follows the slot.
        assertEquals(1, SaveManager.getSlotValue(3));
        assertFalse(Phone.diva.soundPlayer.enabled);
        assertEquals(ResourceLoader.getString(12), menuLabels()[1]);
        assertEquals(1, options()[1]);
        Phone.choose(MenuController.SOUND);
        assertEquals(0, SaveManager.getSlotValue(3));
        assertTrue(Phone.diva.soundPlayer.enabled);
        assertEquals(ResourceLoader.getString(11), menuLabels()[1]);
    }
}
