package cn.com.zenvifen.nsh.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The download service gives the bytes a loopback server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {

    @Test
    public void downloadServiceGivesTheServedBytes() throws Exception {
        // The body includes a zero byte and bytes above 0x7F, so any text decoding on the way
        // would change it.
        byte[] file = {0x44, 0x53, 0x54, 0x00, (byte) 0xff, 0x1a};
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(file)));
        // Port 0 lets the system choose a free port; server.url then builds addresses on that
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // The service is built on the server's root URL and given the file's full URL;
            // blockingFirst waits for the one response before the body is read.
            byte[] got = HttpClientHelper.getDownloadService(server.url("/").toString())
                    .downloadFile(server.url("/files/a.dst").toString()).blockingFirst().bytes();
            assertArrayEquals(file, got);
            // takeRequest gives the request the server recorded, so the client must have asked for
            // exactly this path.
            assertEquals("/files/a.dst", server.takeRequest().getPath());
        } finally {
            server.shutdown();
        }
    }
}
