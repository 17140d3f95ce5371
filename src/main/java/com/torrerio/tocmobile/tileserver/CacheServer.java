package com.torrerio.tocmobile.tileserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebSocket server that stores tile files under path + "/tile-cache" and lists them back. It
 * listens on this device's loopback address only.
 */
public class CacheServer {

    WebSocketServer server;
    ExecutorService service;
    String cacheDir;
    // completes when the server has bound its port, or has failed to
    final CompletableFuture<Void> started = new CompletableFuture<>();

    /**
     * Nothing is bound until start() is called.
     */
    public CacheServer (int port, String path) {
        this.init(port);
        this.cacheDir = path + "/tile-cache";
        this.service = Executors.newFixedThreadPool(50);
    }

    private void init(int port) {
        // Binds to the loopback address only. Text messages and open/close events are ignored.
        this.server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onStart() {
                started.complete(null);
            }
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            @Override
            public void onMessage(WebSocket conn, String message) {}
            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                // Work is handed off so the server's own thread returns at once. Exceptions are
                // printed, not sent to the client.
                service.submit(() -> {
                    try {
                        handleBinaryMessage(conn, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            @Override
            public void onError(WebSocket conn, Exception ex) {
                // A null connection means a server-level error such as a failed bind. Failing the
                // future makes start() throw instead of waiting forever.
                if (conn == null) {
                    started.completeExceptionally(ex);
                }
            }
        };
    }

    public void start() throws Exception {
        // Lets a restarted server rebind a port whose old socket is still closing.
        this.server.setReuseAddr(true);
        this.server.start();
        // the server binds in its own thread: throws when that failed, e.g. the port is taken
        this.started.get();
    }

    /**
     * The pool stops taking new work and lets queued messages finish, while the server waits up to
     * 100 ms for connections to close.
     */
    public void stop() throws InterruptedException {
        this.service.shutdown();
        this.server.stop(100);
    }

    /**
     * Framing: one byte holds a header length below 126. Otherwise a marker byte (126 or 127) is
     * followed by a 2- or 4-byte big-endian length. A 200-byte header becomes 126, 0x00, 0xC8,
     * then the header, then the data.
     */
    ByteBuffer combineHeader(String header, byte[] data) {
        byte[] headerBytes = header.getBytes();
        int headerLength = headerBytes.length;

        ByteBuffer res;
        if (headerLength < 126) {
            res = ByteBuffer.wrap(new byte[headerLength + 1 + data.length]);
            res.put((byte) headerLength);
            res.put(headerBytes);
            res.put(data);
        } else if (headerLength < 65536) { // 2个字节够了
            byte[] length = ByteBuffer.allocate(2).putShort((short) headerLength).array();
            res = ByteBuffer.wrap(new byte[3 + headerLength + data.length]);
            res.put((byte) 126);
            res.put(length);
            res.put(headerBytes);
            res.put(data);
        } else { // 4个字节够了，byte数组是int的二进制(4个字节)
            byte[] length = ByteBuffer.allocate(4).putInt(headerLength).array();
            res = ByteBuffer.wrap(new byte[5 + headerLength + data.length]);
            res.put((byte) 127);
            res.put(length);
            res.put(headerBytes);
            res.put(data);
        }

        return res;
    }

    void handleBinaryMessage(WebSocket conn, ByteBuffer buffer) {
        // Parses from index 0 of the buffer's backing array, using the framing that combineHeader
        // writes.
        byte[] msg = buffer.array();
        int first = msg[0];

        String strMsg = "";
        int dataIndex = 0;
        if (first < 126) { // 1个字节就可以了
            strMsg = new String(msg, 1, first);
            dataIndex = 1 + first;
        } else if (first == 126) { // 2字节
            byte[] lengthb = {msg[1], msg[2]};
            ByteBuffer length = ByteBuffer.wrap(lengthb);
            // the 2-byte length is unsigned (up to 65535)
            int len = length.getShort() & 0xFFFF;

            strMsg = new String(msg, 3, len);
            dataIndex = 3 + len;
        } else if (first == 127) { // 4字节
            byte[] lengthb = {msg[1], msg[2], msg[3], msg[4]};
            ByteBuffer length = ByteBuffer.wrap(lengthb);
            int len = length.getInt();

            strMsg = new String(msg, 5, len);
            dataIndex = 5 + len;
        }

        try {
            JSONObject request = new JSONObject(strMsg);
            String action = request.getString("action");

            // Fields "action", "dir" and "file" are required: getString throws if one is missing,
            // and the message is then dropped with only a printed trace.
            if (action.equals("set")) {
                String dir = request.getString("dir");
                String fname = request.getString("file");
                // No separator is added before dir, so dir must begin with "/". With dir "/12" and
                // file "3_4.png", the path is cacheDir + "/12/3_4.png". With dir "12", the path
                // falls outside cacheDir and writeBytes skips it.
                String relative = dir + "/" + fname;
                if (request.has("data")) {
                    byte[] d = request.getString("data").getBytes();
                    this.writeBytes(d, 0, d.length, relative);
                } else {
                    // Everything after the header is the file body.
                    this.writeBytes(msg, dataIndex, msg.length - dataIndex, relative);
                }
            } else if (action.equals("get")) {
                JSONArray fileNames = this.getCacheFiles();
                conn.send(fileNames.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void writeBytes(byte[] original, int index, int byteSize, String relative) {
        try {
            // Joins cacheDir and relative directly, so relative must begin with a separator.
            String savePath = this.cacheDir + relative;
            File file = new File(savePath);
            // only write inside the cache directory
            if (!file.getCanonicalPath().startsWith(new File(this.cacheDir).getCanonicalPath() + File.separator)) {
                return;
            }
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs(); // 创建父级文件路径
            }

            // Existing files are never overwritten; a repeated "set" is a no-op. A failed write
            // removes the file, so a later "set" writes it again.
            if (!file.exists()) {
                file.createNewFile();

                // 将数据写入文件
                try (OutputStream os = new FileOutputStream(file)) {
                    os.write(original, index, byteSize);
                } catch (Exception e) {
                    file.delete();
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes only one directory level deep and joins each directory name to the entry name with no
     * separator: directory "12" holding "3_4.png" gives "123_4.png". If cacheDir does not exist,
     * listFiles returns null, and the exception this causes leaves the array empty.
     */
    JSONArray getCacheFiles() {
        JSONArray res = new JSONArray();
        try {
            File dir = new File(this.cacheDir);
            File[] rootDirs = dir.listFiles();
            if (rootDirs.length > 0) {
                for (File root: rootDirs) {
                    if (root.isDirectory()) {
                        for (String name: root.list()) {
                            res.put(root.getName() + name);
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return res;
    }
}
