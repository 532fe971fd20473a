/*
 * Tests the NokiaLogo MIDlet end to end in a headless MicroEmulator. A temporary user home holds a
 * small folder of BMP files, and each test starts a fresh MIDlet that reaches its commands and
 * fields through public getters found by reflection. Commands run on the emulator's event thread,
 * and SmsNetwork prints each sent SMS, which send() captures from standard output and compares
 * with SENT.
 */
package jalsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Runs NokiaLogo in MicroEmulator without a window, with the JSR-75 file system under a temporary
 * home and the SMS stand-in, and drives it through its own commands.
 */
public class NokiaLogoTest {

    // 10x3, rows from the top: bits 1000000001 0100000000 1111111111, then 2 fill bits.
    private static final String[] LOGO = {"X........X", ".X........", "XXXXXXXXXX"};
    /**
     * The payload is traced from the fields and LOGO: MCC 262 gives 62 F2, MNC 03 gives 30, then
     * 0A, then 00, width 0A, height 03 and 01. After that come the 30 pixel bits packed from the
     * top row, 10000000 01010000 00001111 11111100, which is 80 50 0F FC.
     */
    private static final String SENT = "SMS to sms://5551234:5506: 62F2300A000A030180500FFC";

    private MIDlet midlet;

    @BeforeClass
    public static void fileSystem() throws IOException {
        // The emulator's file system root1 lives under .microemulator in user.home, so pointing
        // user.home at a fresh temporary folder gives every test the same files.
        Path home = Files.createTempDirectory("nokialogo");
        System.setProperty("user.home", home.toString());
        // Creating logos/sub gives the browser a subfolder to list, and getParent returns the
        // logos folder itself.
        Path logos = Files.createDirectories(home.resolve(".microemulator/filesystem/root1/logos/sub")).getParent();
        Files.write(logos.resolve("logo.bmp"), bmp(LOGO, true, 1));
        Files.write(logos.resolve("inverted.bmp"), bmp(LOGO, false, 1));
        // An 8-bit copy of the same logo is written, which the MIDlet has to reject.
        Files.write(logos.resolve("grey.bmp"), bmp(LOGO, true, 8));
        // A file without the .bmp extension, which the browser must leave out of its list.
        Files.write(logos.resolve("notes.txt"), new byte[] {'x'});
    }

    @Before
    public void start() throws InterruptedException {
        // The FileSystem implementation supplies JSR-75 file access, and sms.SmsNetwork handles
        // the sms scheme.
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--impl", "sms.SmsNetwork",
                "jalsarix.NokiaLogo"});
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("jalsarix.NokiaLogo", midlet.getClass().getName());
        // startApp runs on the emulator's own thread.
        for (int i = 0; i < 500 && current() == null; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startShowsMainFormWithDefaults() throws InterruptedException {
        Form form = (Form) current();
        assertEquals("NokiaLogo", form.getTitle());
        assertEquals(3, form.size());
        assertField(form, 0, "Mobile Phone Number", "");
        assertField(form, 1, "Mobile Country Code (MCC)", "460");
        assertField(form, 2, "Mobile Network Code (MNC)", "00");
        // Without the FileConnection API the MIDlet ends itself.
        MIDletSystemProperties.clearProperty("microedition.io.file.FileConnection.version");
        Headless.main(new String[] {"--impl", "sms.SmsNetwork", "jalsarix.NokiaLogo"});
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void browseListsFoldersAndBmpFilesOnly() {
        Form form = (Form) current();
        List list = openBrowser();
        assertEquals("/", list.getTitle());
        assertEquals(Arrays.asList("root1/"), entries(list));
        select(list, "root1/");
        assertEquals("/root1/", list.getTitle());
        select(list, "logos/");
        assertEquals("/root1/logos/", list.getTitle());
        java.util.List<String> entries = entries(list);
        assertEquals("..", entries.get(0));
        Collections.sort(entries);
        // The test sorts only after checking that ".." comes first, since the order of the other
        // entries is not checked.
        assertEquals(Arrays.asList("..", "grey.bmp", "inverted.bmp", "logo.bmp", "sub/"), entries);
        assertNotNull(list.getImage(entries(list).indexOf("sub/")));
        assertNotNull(list.getImage(entries(list).indexOf("logo.bmp")));
        select(list, "..");
        assertEquals("/root1/", list.getTitle());
        select(list, "..");
        assertEquals("/", list.getTitle());
        assertEquals(Arrays.asList("root1/"), entries(list));
        command("get_backMainCommand", list);
        // Back returns to the same Form instance, not a new one.
        assertEquals(form, current());
    }

    @Test
    public void pickingALogoFillsTheLogFieldAndReturnsToMainForm() {
        Form form = (Form) current();
        List list = openLogos();
        select(list, "grey.bmp");
        // The 8-bit file is not accepted, so the list stays shown.
        assertEquals(list, current());
        select(list, "logo.bmp");
        assertEquals(form, current());
        assertEquals("file:///root1/logos/logo.bmp", ((TextField) call("get_txtfLog")).getString());
    }

    @Test
    public void sendSendsTheOperatorLogoOfThePickedBmp() throws Exception {
        Form form = (Form) current();
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("262");
        ((TextField) form.get(2)).setString("03");
        // With no logo picked, nothing reaches SmsNetwork, and send() returns an empty string.
        assertEquals("", send(form));
        select(openLogos(), "logo.bmp");
        // A pause and resume, as on an incoming call, keeps the logo and the browser's folder.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(SENT, send(form));
        // The browser reopens at its last folder. A palette with white first marks black pixels
        // by 1 bits: the same logo goes out.
        select(openBrowser(), "inverted.bmp");
        assertEquals(SENT, send(form));
    }

    @Test
    public void sendReportsTheFirstBadFieldAndSendsNothing() {
        Form form = (Form) current();
        select(openLogos(), "logo.bmp");
        assertEquals("", send(form));
        // The phone number is checked before MCC and MNC, so its alert wins here while the MCC and
        // MNC fields still hold their defaults.
        assertEquals("You must write a proper phone number.", ((Alert) current()).getString());
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("26");
        // A 2-digit MCC is rejected, and later the 1-digit MNC "3".
        assertEquals("", send(form));
        assertEquals("You must write a proper MCC.", ((Alert) current()).getString());
        ((TextField) form.get(1)).setString("262");
        ((TextField) form.get(2)).setString("3");
        assertEquals("", send(form));
        assertEquals("You must write a proper MNC.", ((Alert) current()).getString());
    }

    @Test
    public void exitEndsTheMidlet() {
        // The MIDlet's event queue ends with it, so the command is not run through it.
        ((CommandListener) midlet).commandAction((Command) call("get_exitCommand"), current());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private List openBrowser() {
        command("get_goLogoBrowserCommand", current());
        return (List) current();
    }

    private List openLogos() {
        List list = openBrowser();
        select(list, "root1/");
        select(list, "logos/");
        return list;
    }

    private void select(List list, String entry) {
        // A missing entry gives index -1, which setSelectedIndex will not take, so a typo fails
        // the test there.
        list.setSelectedIndex(entries(list).indexOf(entry), true);
        command("get_selectCommand", list);
    }

    // Sends and returns what the SMS stand-in printed, without the MIDlet's own output.
    private String send(Form form) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Output is redirected only for the command itself, and finally restores it even when
            // the command fails.
            command("get_sendCommand", form);
        } finally {
            System.setOut(out);
        }
        String sent = printed.toString();
        int start = sent.indexOf("SMS to");
        // The result keeps only the first "SMS to" line, up to its newline, so the MIDlet's own
        // prints around it are dropped.
        return start < 0 ? "" : sent.substring(start, sent.indexOf('\n', start));
    }

    // Runs the command on the emulator's event thread, as a key press does, and waits until the
    // screens that it sets are shown.
    private void command(String getter, final Displayable displayable) {
        final Command command = (Command) call(getter);
        final Display display = Display.getDisplay(midlet);
        final CountDownLatch shown = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                ((CommandListener) midlet).commandAction(command, displayable);
                // This runnable is queued only once commandAction has returned, so it runs after
                // the work that the command queued on the display.
                display.callSerially(new Runnable() {
                    public void run() {
                        shown.countDown();
                    }
                });
            }
        });
        try {
            // Fails the test if the command and its screens take more than 10 seconds.
            assertTrue(shown.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Object call(String getter) {
        try {
            // Only public no-argument getters are found, and any reflection failure becomes an
            // AssertionError.
            return midlet.getClass().getMethod(getter).invoke(midlet);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static java.util.List<String> entries(List list) {
        java.util.List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    private static void assertField(Form form, int index, String label, String value) {
        TextField field = (TextField) form.get(index);
        assertEquals(label, field.getLabel());
        assertEquals(value, field.getString());
    }

    // An uncompressed BMP of the rows ('X' black), stored bottom up with rows padded to 4 bytes.
    private static byte[] bmp(String[] rows, boolean blackFirst, int bitsPerPixel) {
        int width = rows[0].length();
        int height = rows.length;
        // Each row is width × bitsPerPixel bits, padded to a whole 4-byte word; 10 pixels at 1 bit
        // give 4 bytes, at 8 bits give 12.
        int rowSize = (width * bitsPerPixel + 31) / 32 * 4;
        // 14 bytes of file header and 40 of info header, then two 4-byte palette entries.
        int offset = 54 + 8;
        byte[] data = new byte[offset + rowSize * height];
        data[0] = 'B';
        data[1] = 'M';
        // Only the low byte of offset, width and height is written, which holds for images under
        // 256 pixels.
        data[10] = (byte) offset;
        data[14] = 40;
        data[18] = (byte) width;
        data[22] = (byte) height;
        // One colour plane; compression at offset 30 stays 0, which the MIDlet requires.
        data[26] = 1;
        data[28] = (byte) bitsPerPixel;
        // The white entry gets 0xFF in its blue, green and red bytes, and the other entry stays
        // all zero as black.
        Arrays.fill(data, blackFirst ? 58 : 54, blackFirst ? 61 : 57, (byte) 0xFF);
        for (int y = 0; y < height; y++) {
            int row = offset + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                // A bit is set where the pixel's colour is at palette index 1: with black first
                // that is every '.', otherwise every 'X'.
                if ((rows[y].charAt(x) == 'X') != blackFirst) {
                    data[row + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return data;
    }
}
