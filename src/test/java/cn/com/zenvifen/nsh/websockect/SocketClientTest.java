package cn.com.zenvifen.nsh.websockect;

import static org.junit.Assert.assertEquals;

import cn.com.zenvifen.nsh.Page;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SocketClient against an echoing TCP server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    /**
     * The listener in listen() appends every callback here; tests poll it with Page.waitFor and
     * clear it between phases.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void connectsSendsReadsBackAndCloses() throws Exception {
        // Port 0 picks a free port, and the backlog of one is enough for this test's one accepted
        // connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 10 s, so the echo thread cannot wait forever if the client never
        // connects.
        server.setSoTimeout(10000);
        // The echo thread writes back each chunk it reads until the client closes, which makes
        // read return -1.
        new Thread(() -> {
            try (Socket peer = server.accept()) {
                InputStream in = peer.getInputStream();
                byte[] buffer = new byte[64];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    peer.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException ignored) {
                // the client has gone
            }
        }).start();
        // Sending before any connection must report a write error with isConnect false and no
        // write event.
        SocketClient client = listen();
        client.send("早".getBytes());
        Page.idle();
        assertEquals("[error WRITE false 发送消息失败，未连接]", events.toString());
        events.clear();
        // A socket is opened only to get a free port and is then closed, so connecting there is
        // refused.
        int closedPort;
        try (ServerSocket nobody = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = nobody.getLocalPort();
        }
        client.setIpPort("127.0.0.1", closedPort);
        client.connect();
        Page.waitFor(() -> events.contains("connect false 127.0.0.1:" + closedPort));

        // After a failed connect the same client can connect elsewhere; the echoed bytes produce
        // both a write and a read event.
        client.setIpPort("127.0.0.1", server.getLocalPort());
        client.connect();
        Page.waitFor(() -> events.contains("connect true 127.0.0.1:" + server.getLocalPort()));
        client.send("你好".getBytes());
        Page.waitFor(() -> events.contains("read 你好") && events.contains("write 你好"));
        client.close();
        Page.waitFor(() -> events.contains("disconnect"));
        server.close();
    }

    @Test
    public void reconnectPeerCloseAndResetEachEndTheirConnection() throws Exception {
        // A backlog of three leaves room for the three connects this test makes.
        ServerSocket server = new ServerSocket(0, 3, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        SocketClient client = listen();
        client.setIpPort("127.0.0.1", server.getLocalPort());
        String connected = "connect true 127.0.0.1:" + server.getLocalPort();

        // connecting again closes the connection before it
        client.connect();
        Socket first = server.accept();
        Page.waitFor(() -> events.contains(connected));
        client.connect();
        Socket second = server.accept();
        // The timeout turns a hang into a failure if the first connection is left open.
        first.setSoTimeout(5000);
        assertEquals(-1, first.getInputStream().read());

        // the machine closes: the client closes too
        second.close();
        Page.waitFor(() -> events.contains("disconnect"));

        // a reset is reported once and ends the read loop
        events.clear();
        client.connect();
        Socket third = server.accept();
        Page.waitFor(() -> events.contains(connected));
        // A linger time of zero makes close send a reset instead of a normal close.
        third.setSoLinger(true, 0);
        third.close();
        Page.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error READ")));
        // The pause and idle give a second error report time to arrive, so the count of one proves
        // the read loop stopped.
        Thread.sleep(300);
        Page.idle();
        assertEquals(1, events.stream().filter(e -> e.startsWith("error READ")).count());
        client.close();
        server.close();
    }

    private SocketClient listen() {
        // The listener is replaced on the shared instance, so events from earlier tests do not
        // reach this list.
        SocketClient client = SocketClient.getInstance();
        client.setCustomSocketClientListener(new CustomSocketClientListener() {
            @Override public void onSocketConnectResult(boolean isSuccess, String hostAddress, int port, Exception e) {
                events.add("connect " + isSuccess + " " + hostAddress + ":" + port);
            }
            @Override public void onSocketDisconnect() { events.add("disconnect"); }
            @Override public void onSocketReadResponse(String msg) { events.add("read " + msg); }
            @Override public void onSocketWriteResponse(String msg) { events.add("write " + msg); }
            @Override public void onSocketError(int optionType, boolean isConnect, Exception e) {
                // The option type is logged by the name OptionType gives it, so checks can match
                // prefixes such as error READ.
                events.add("error " + OptionType.getOptionName(optionType) + " " + isConnect + " " + e.getMessage());
            }
        });
        return client;
    }
}
