import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts two terminals in this JVM once; their threads never end, so every test shares them
 * and the captured output.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class OnLineTermTest {
    /**
     * Collects everything the terminals print and is never cleared, so tests search it for text
     * instead of comparing it whole.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static InetAddress group;
    private static String host;
    /**
     * Stays null if that start does not throw, and joinsTheGroup then fails with a
     * NullPointerException.
     */
    private static Exception startOnTakenPort;

    @BeforeAll
    static void startTerminals() throws Exception {
        group = InetAddress.getByName("234.235.236.237");
        host = InetAddress.getLocalHost().toString();
        // Must run before any terminal starts so that all of their output is captured.
        System.setOut(new PrintStream(output, true));
        // Port 2000 is held only for the call to carol's main, then released so that alice and bob
        // can bind it.
        try(DatagramSocket taken = new DatagramSocket(2000)) {
            OnLineTerm.main(new String[] {"carol", "away"});
        } catch(Exception ex) {
            startOnTakenPort = ex;
        }
        OnLineTerm.main(new String[] {"alice", "hello"});
        OnLineTerm.main(new String[] {"bob", "hi"});
    }

    private static void waitFor(String text) throws Exception {
        waitFor(text, 0);
    }

    /**
     * The from offset skips output printed before a chosen point; the whole buffer is copied again
     * on each 100 ms poll.
     */
    private static void waitFor(String text, int from) throws Exception {
        while(!output.toString().substring(from).contains(text)) Thread.sleep(100);
    }

    @Test
    void joinsTheGroup() {
        assertTrue(output.toString().contains("GROUP: 234.235.236.237 JOINED AT PORT: 2000"));
        assertInstanceOf(BindException.class, startOnTakenPort.getCause());
    }

    @Test
    void announcesItsUser() throws Exception {
        try(MulticastSocket ms = new MulticastSocket(2000)) {
            // Other traffic on the group, such as bob's messages or the flood, is read and
            // discarded until alice's exact announcement arrives.
            ms.joinGroup(group);
            String expected = "From: alice Host: " + host + " Comment: hello";
            String message;
            do {
                byte[] buffer = new byte[8192];
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                ms.receive(dp);
                message = new String(buffer, 0, dp.getLength());
            } while(!message.equals(expected));
        }
    }

    @Test
    void listsWhoIsOnline() throws Exception {
        waitFor("alice --- " + host + " --- hello");
        waitFor("bob --- " + host + " --- hi");
    }

    @Test
    void keepsListingWhileMessagesArrive() throws Exception {
        int flooded;
        try(MulticastSocket ms = new MulticastSocket()) {
            long end = System.currentTimeMillis() + 6000;
            // Sends about 6 seconds of messages from distinct users dave0, dave1 and so on,
            // pausing 1 ms between sends.
            for(int i = 0; System.currentTimeMillis() < end; i++) {
                byte[] buffer = ("From: dave" + i + " Host: here Comment: busy").getBytes();
                ms.send(new DatagramPacket(buffer, buffer.length, group, 2000));
                Thread.sleep(1);
            }
            // The output size recorded after the flood means only a listing printed afterwards can
            // satisfy the wait.
            flooded = output.size();
        }
        waitFor("alice --- " + host + " --- hello", flooded);
    }

    @Test
    void reportsAMessageWithoutLabels() throws Exception {
        try(MulticastSocket ms = new MulticastSocket()) {
            byte[] buffer = "no labels here".getBytes();
            ms.send(new DatagramPacket(buffer, buffer.length, group, 2000));
        }
        // A message without the From, Host and Comment labels is expected to be listed with all
        // three fields replaced by this placeholder.
        waitFor("COULD NOT PARSE MESSAGE --- COULD NOT PARSE MESSAGE --- COULD NOT PARSE MESSAGE");
    }
}
