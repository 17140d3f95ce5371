/*
 * End-to-end loopback tests of STileServer's WebSocket cache server and HTTP request server. The
 * client stores tiles with "set" frames, each a JSON header plus bytes built by
 * CacheServer.combineHeader, and lists them with "get". Tiles land under tile-cache in the
 * external Cache dir, at the header's dir and file. The HTTP server serves them from query
 * strings. setUp starts the cache server on a free port and connects a client, and tearDown closes
 * the client and stops both servers.
 */
package com.torrerio.tocmobile.tileserver;

import static com.torrerio.tocmobile.JsSide.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrerio.tocmobile.JsSide;
import com.torrerio.tocmobile.rnutils.STileServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TileServerTest {
    @Rule
    public final JsSide js = new JsSide();
    private STileServer tiles;
    private File cache;
    private int wsPort;
    private int httpPort;
    private Client client;

    /** A WebSocket client as the app's web view uses it. */
    static class Client extends WebSocketClient {
        /**
         * Holds server replies in arrival order; get() takes the next one.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Client(int port) {
            super(URI.create("ws://127.0.0.1:" + port));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {}

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {}

        @Override
        public void onError(Exception ex) {}

        JSONArray get() throws Exception {
            // A get frame carries no data bytes. If no reply comes within 10 s, poll returns null
            // and building the JSONArray fails.
            send(frame("{\"action\":\"get\"}", new byte[0]));
            return new JSONArray(received.poll(10, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() throws Exception {
        tiles = js.module("STileServer");
        // A header dir of /3/4 with file 5.png is stored at tile-cache/3/4/5.png.
        cache = new File(js.context.getExternalFilesDir("Cache"), "tile-cache");
        wsPort = freePort();
        httpPort = freePort();
        assertEquals(true, call(p -> tiles.startCacheServer(wsPort, p)));
        client = new Client(wsPort);
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        client.closeBlocking();
        call(tiles::stopCacheServer);
        call(tiles::stopRequestServer);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void set(String header, byte[] data) {
        client.send(frame(header, data));
    }

    /** A message as CacheServer.combineHeader lays it out. */
    private static byte[] frame(String header, byte[] data) {
        // This CacheServer is never started; it is built only so the test frames use the server's
        // own layout.
        return new CacheServer(0, "").combineHeader(header, data).array();
    }

    /** Waits for the file's bytes: the server creates the file before it writes them. */
    private static File awaitFile(File file, int length) throws InterruptedException {
        // Waits up to 500 × 10 ms = 5 s. It returns the file even if still short, leaving the
        // mismatch to the caller's assertion.
        for (int i = 0; i < 500 && file.length() < length; i++) {
            Thread.sleep(10);
        }
        return file;
    }

    private HttpURLConnection request(String query) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/?" + query).openConnection();
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        // Status 400 or above has its body on the error stream, which the 404 checks read.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aTileSetOverWebSocketIsListedAndServedOverHttp() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        set("{\"action\":\"set\",\"dir\":\"/3/4\",\"file\":\"5.png\"}", png);
        assertArrayEquals(png, Files.readAllBytes(awaitFile(new File(cache, "3/4/5.png"), png.length).toPath()));
        // The listing joins the dir's segments with no separator: /3/4 is listed as "34".
        assertEquals("[\"34\"]", client.get().toString());

        assertEquals(true, call(p -> tiles.startRequestServer(httpPort, p)));
        HttpURLConnection tile = request("action=get&dir=/3/4&file=5.png");
        assertEquals(200, tile.getResponseCode());
        assertEquals("*", tile.getHeaderField("Access-Control-Allow-Origin"));
        // 2592000 s is 30 days (2592000 / 86400).
        assertTrue(tile.getHeaderField("Cache-Control").contains("max-age=2592000"));
        assertArrayEquals(png, body(tile));
    }

    @Test
    public void headersOfAllThreeLengthFormsAreRead() throws Exception {
        String pad = "x".repeat(300);
        // pad lifts the header past 300 characters and huge past 70000, beyond 65535, so the three
        // sets use different header length forms.
        String huge = "y".repeat(70000);
        set("{\"action\":\"set\",\"dir\":\"/1/1\",\"file\":\"short.png\"}", new byte[]{1});
        set("{\"action\":\"set\",\"dir\":\"/1/1\",\"file\":\"medium.png\",\"pad\":\"" + pad + "\"}", new byte[]{2});
        set("{\"action\":\"set\",\"dir\":\"/1/1\",\"file\":\"long.png\",\"data\":\"" + huge + "\"}", new byte[]{3});
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(awaitFile(new File(cache, "1/1/short.png"), 1).toPath()));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(awaitFile(new File(cache, "1/1/medium.png"), 1).toPath()));
        // For long.png the stored bytes are expected to be the header's data string, not the byte
        // 3 sent after the header.
        assertEquals(huge, new String(Files.readAllBytes(awaitFile(new File(cache, "1/1/long.png"), huge.length()).toPath())));
        assertEquals(126, frame(pad, new byte[0])[0]);
        // The first byte of the frame is 126 for the mid-sized header and 127 for the huge one.
        assertEquals(127, frame(huge, new byte[0])[0]);
    }

    @Test
    public void aStoredTileIsNeverOverwrittenAndNothingIsWrittenOutsideTheCache() throws Exception {
        set("{\"action\":\"set\",\"dir\":\"/2/2\",\"file\":\"a.png\"}", new byte[]{1});
        // Wait until a.png exists, so the second set for it meets a stored tile.
        awaitFile(new File(cache, "2/2/a.png"), 1);
        set("{\"action\":\"set\",\"dir\":\"/2/2\",\"file\":\"a.png\"}", new byte[]{2});
        set("{\"action\":\"set\",\"dir\":\"/../..\",\"file\":\"escaped.png\"}", new byte[]{3});
        set("{\"action\":\"set\",\"dir\":\"/2/2\",\"file\":\"b.png\"}", new byte[]{4});
        // b.png is sent last and serves as a marker that the earlier frames were handled. The
        // sleep adds margin before the checks.
        awaitFile(new File(cache, "2/2/b.png"), 1);
        Thread.sleep(200);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(cache, "2/2/a.png").toPath()));
        // dir /../.. from tile-cache points at the external files root, two levels up.
        assertFalse(new File(cache.getParentFile().getParentFile(), "escaped.png").exists());
    }

    @Test
    public void requestsForMissingTilesOtherActionsOrOutsidePathsAnswer404() throws Exception {
        // secret.png sits one level above tile-cache, which dir=/.. would reach.
        new File(cache.getParentFile(), "secret.png").createNewFile();
        assertEquals(true, call(p -> tiles.startRequestServer(httpPort, p)));
        // A missing tile, no action, a non-get action and a path out of the cache must each get
        // 404 with the body "not found".
        for (String query : new String[]{"action=get&dir=/9/9&file=none.png", "dir=/9/9&file=none.png",
                "action=set&dir=/9/9&file=none.png", "action=get&dir=/..&file=secret.png"}) {
            HttpURLConnection connection = request(query);
            assertEquals(query, 404, connection.getResponseCode());
            assertEquals("not found", new String(body(connection)));
        }
    }

    @Test
    public void serversRestartAfterStopAndResolveFalseWhenThePortIsTaken() throws Exception {
        // A second start on a running server resolves true. After a stop, a new start accepts
        // clients and lists nothing, because this test stored no tiles.
        assertEquals(true, call(p -> tiles.startCacheServer(wsPort, p)));
        assertEquals(true, call(tiles::stopCacheServer));
        assertEquals(true, call(p -> tiles.startCacheServer(wsPort, p)));
        Client again = new Client(wsPort);
        assertTrue(again.connectBlocking(10, TimeUnit.SECONDS));
        assertEquals(0, again.get().length());
        again.closeBlocking();

        // The held socket occupies the port, so both servers must resolve false there.
        try (ServerSocket taken = new ServerSocket(freePort())) {
            assertEquals(true, call(tiles::stopCacheServer));
            assertEquals(false, call(p -> tiles.startCacheServer(taken.getLocalPort(), p)));
            assertEquals(false, call(p -> tiles.startRequestServer(taken.getLocalPort(), p)));
        }
        // The earlier failure must not block a later start on a free port.
        assertEquals(true, call(p -> tiles.startCacheServer(wsPort, p)));
        assertTrue("a server runs after the failed start", new Client(wsPort).connectBlocking(10, TimeUnit.SECONDS));
    }

    @Test
    public void theServersListenOnThisDevicesLoopbackAddressOnly() throws Exception {
        int earthPort = freePort();
        assertEquals(true, call(p -> tiles.startRequestServer(httpPort, p)));
        assertEquals(true, call(p -> tiles.startRequestEarthServer(earthPort, p)));
        for (int port : new int[]{wsPort, httpPort, earthPort}) {
            // another address of this machine
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port));
        }
        // tearDown stops only the cache and request servers, so the earth server is stopped here.
        call(tiles::stopRequestEarthServer);
    }
}
