/*
 * Runs one VClient MIDlet in MicroEmulator's Headless host, with the JVM's HTTP proxy pointed at a
 * local SiteStub so the app's site requests reach it. The tests run in name order and share state:
 * the session, the screens and the stub's messages and friendships carry from each test into the
 * next, so renaming or reordering tests breaks later ones. VClient's private fields are read by
 * reflection, and screens and commands are named by field. Network work runs in the background, so
 * the tests wait for it by polling the current Displayable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** VClient's jobs, one test each, in the order a user meets them, on one MIDlet run by MicroEmulator's Headless host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VClientJobsTest {
    static SiteStub site;
    static VClient midlet;

    @BeforeClass
    public static void startHost() throws Exception {
        // Port 0 lets the system choose a free port, which port() reads back for the proxy
        // setting.
        site = SiteStub.start(0, "stubs/site.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
        // The in-memory record store lasts only as long as this JVM, yet k_ depends on it keeping
        // the session saved in b_. The system class loader makes the cast to VClient work.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "VClient"});
        midlet = (VClient) MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /**
     * Reads from the current midlet, so once k_ reassigns it, later calls see the new instance.
     */
    static Object field(String name) throws Exception {
        Field f = VClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    static void command(String command, Object screen) throws Exception {
        // "select" stands for the List's implicit select command, which has no VClient field. The
        // screen argument is also a field name.
        Command c = command.equals("select") ? List.SELECT_COMMAND : (Command) field(command);
        midlet.commandAction(c, (Displayable) field((String) screen));
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 40 s, then fails with the title of the screen being shown.
        for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out; current screen: " + current().getTitle());
        }
    }

    static Displayable waitFor(String screen) throws Exception {
        Displayable d = (Displayable) field(screen);
        // Compares by identity, so the screen must be the very object held in the field.
        waitUntil(() -> current() == d);
        return d;
    }

    static Alert waitForAlert(String title) throws InterruptedException {
        waitUntil(() -> current() instanceof Alert && title.equals(current().getTitle()));
        return (Alert) current();
    }

    static SiteStub.Message lastMessage() {
        // The newest message, since add appends.
        return site.messages.get(site.messages.size() - 1);
    }

    @Test
    public void a_wrongPasswordIsRefused() throws Exception {
        ((TextField) field("emailField")).setString("ali@example.uz");
        ((TextField) field("passwdField")).setString("wrong");
        // The e-mail set here stays in the field, and b_ reuses it.
        command("connectCommand", "mainForm");
        assertTrue(waitForAlert("Xato").getString().startsWith("Kirishda xatolik."));
    }

    @Test
    public void b_signInOpensInboxAndSavesSession() throws Exception {
        ((TextField) field("passwdField")).setString("parol1");
        command("connectCommand", "mainForm");
        List inbox = (List) waitFor("msgList");
        waitUntil(() -> inbox.size() == 3);
        RecordStore store = RecordStore.openRecordStore("VClient", false);
        // Record 1 holds the cookie text. Stripping "sid=" and "; " leaves the session id, which
        // must be one the stub issued.
        assertTrue(site.sessions.containsKey(new String(store.getRecord(1)).replaceAll("sid=|; ", "")));
        assertEquals("1", new String(store.getRecord(2)));
        // requests keeps each URI with its query, so the password has to go in a POST body.
        assertFalse("a password in a URL", site.requests.toString().contains("pass="));
    }

    @Test
    public void c_inboxShowsMessagesAndRefreshes() throws Exception {
        List inbox = (List) field("msgList");
        assertEquals("\u0418\u0440\u0438\u043d\u0430 \u0418\u0432\u0430\u043d\u043e\u0432\u0430\n03.12.2026 09:05\n"
                + "\u041f\u0440\u0438\u0432\u0435\u0442\n\u041a\u0430\u043a \u0434\u0435\u043b\u0430?", inbox.getString(0));
        assertEquals(16, inbox.getImage(1).getWidth()); // new: msg.png
        assertEquals(12, inbox.getImage(2).getWidth()); // read: open.png
        // Newest first: the stub lists the inbox from the end of its list, so the added message
        // must head the refreshed list.
        site.add("3", "1", false, "04.12.2026 12:00", "Yana", "Yangi xabar");
        command("refreshMsgCommand", "msgList");
        waitUntil(() -> inbox.size() == 4);
        assertEquals("Bobur Karimov\n04.12.2026 12:00\nYana\nYangi xabar", inbox.getString(0));
    }

    @Test
    public void d_newMessageNotice() throws Exception {
        assertEquals("Yangi:3\nYozilganlar:3", waitForAlert("Xabarlar").getString());
        // The periodic check must follow both a fall and a rise in the unread count. The alert
        // shown after the rise is then compared.
        site.messages.get(2).read = true; // read on the site: fewer unread than at the last check
        waitUntil(() -> midlet.newMsgCount == 2);
        site.add("2", "1", false, "04.12.2026 12:30", "Savol", "Qachon?");
        waitUntil(() -> midlet.newMsgCount == 3);
        assertEquals("Yangi:1\nYozilganlar:3", ((Alert) current()).getString());
    }

    @Test
    public void e_readMessage() throws Exception {
        // The stub writes half of each page, sleeps this long and then writes the rest, so the
        // client has to read a page that arrives in two parts.
        site.pause = 300; // the page comes in two pieces
        ((List) field("msgList")).setSelectedIndex(2, true);
        command("select", "msgList");
        TextBox box = (TextBox) waitFor("msgReadBox");
        site.pause = 0;
        assertEquals("Uchrashuv", box.getTitle());
        assertEquals("Ertaga soat 5 da\nmarkazda uchrashamiz.", box.getString());
        // The stub marks a message read when its page is asked for.
        assertTrue(site.messages.get(1).read);
        command("toMsgListCommand", "msgReadBox");
        List inbox = (List) waitFor("msgList");
        java.util.List<SiteStub.Message> mail = new java.util.ArrayList<>(site.messages);
        // The inbox is emptied so that reading with nothing selected must not throw. The saved
        // messages are put back afterwards for later tests.
        site.messages.clear(); // an empty inbox: nothing to read
        command("refreshMsgCommand", "msgList");
        waitUntil(() -> inbox.size() == 0);
        command("readMsgCommand", "msgList");
        site.messages.addAll(mail);
    }

    @Test
    public void f_reply() throws Exception {
        // msgReadBox still holds the message opened in e_, and the reply goes to its sender with a
        // "Re:" subject.
        command("replyCommand", "msgReadBox");
        ((TextBox) waitFor("newMsgBox")).setString("Albatta, \u043a\u0435\u043b\u0430\u043c\u0430\u043d");
        command("sendCommand", "newMsgBox");
        waitForAlert("Xabar yuborildi");
        SiteStub.Message sent = lastMessage();
        assertEquals("1>3 Re:Uchrashuv Albatta, \u043a\u0435\u043b\u0430\u043c\u0430\u043d",
                sent.from + ">" + sent.to + " " + sent.subject + " " + sent.text);
    }

    @Test
    public void g_friendsListSortedAndRefreshed() throws Exception {
        command("toFriendsListCommand", "msgList");
        List friends = (List) waitFor("friendsList");
        assertEquals("Bobur Karimov", friends.getString(0));
        assertEquals("\u0418\u0440\u0438\u043d\u0430 \u0418\u0432\u0430\u043d\u043e\u0432\u0430", friends.getString(1));
        // Dropping the first friendship must leave one row after refresh.
        site.friendships.remove(0);
        command("refreshFriendsCommand", "friendsList");
        waitUntil(() -> friends.size() == 1);
    }

    @Test
    public void h_writeToFriend() throws Exception {
        command("composeCommand", "friendsList");
        TextBox box = (TextBox) waitFor("newMsgBox");
        assertEquals("Xabarlar uchun:Bobur Karimov", box.getTitle());
        box.setString("Salom!");
        command("sendCommand", "newMsgBox");
        waitForAlert("Xabar yuborildi");
        // g_ left one friend in the list, and the compose command writes to that friend.
        assertEquals("3 Salom!", lastMessage().to + " " + lastMessage().text);
        List friends = (List) field("friendsList");
        site.friendships.clear(); // no friends: nobody to write to
        command("refreshFriendsCommand", "friendsList");
        waitUntil(() -> friends.size() == 0);
        // With an empty friends list, composing must not throw.
        command("composeCommand", "friendsList");
    }

    @Test
    public void i_logoutStopsChecks() throws Exception {
        command("logoutCommand", "msgList");
        waitFor("mainForm");
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which proves that
        // logout cancelled the background checks.
        Field timer = field("netw").getClass().getDeclaredField("timer");
        try {
            ((Timer) timer.get(field("netw"))).schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            fail("the checks go on after logout");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void j_exitShowsLauncher() throws Exception {
        command("exitCommand", "mainForm");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void k_rememberedSignIn() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (VClient) MIDletBridge.getCurrentMIDlet();
        List inbox = (List) waitFor("msgList");
        waitUntil(() -> inbox.size() == 5);
    }

    @Test
    public void l_connectionError() throws Exception {
        // Once the stub stops, the refresh cannot connect and must show the connection error.
        site.stop();
        command("refreshMsgCommand", "msgList");
        assertTrue(waitForAlert("Xato").getString().startsWith("Ulanishda xatolik!"));
    }
}
