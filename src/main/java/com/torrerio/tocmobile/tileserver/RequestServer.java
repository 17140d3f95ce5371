package com.torrerio.tocmobile.tileserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 * HTTP reader for the tile files that CacheServer writes, using the same "tile-cache" layout. Like
 * CacheServer, it listens on this device's loopback address only.
 */
public class RequestServer extends NanoHTTPD {

    String cacheDir;

    public RequestServer(int port, String path) throws IOException {
        super("127.0.0.1", port);
        this.cacheDir = path + "/tile-cache";
        // Listening starts in the constructor, with a 5000 ms socket read timeout.
        start(5000, false);
    }

    @Override
    public Response serve(String uri, Method method,
                          Map<String, String> header,
                          Map<String, String> parms,
                          Map<String, String> files) {
        return handleGetMethod(parms);
    }

    @Override
    public void stop() {
        super.stop();
    }

    Response handleGetMethod(Map<String, String> parms) {
        try {
            String action = parms.get("action");
            // A missing "action" makes this throw, and the request ends as a 404.
            if (action.equals("get")) {
                String dir = parms.get("dir");
                String fname = parms.get("file");
                String relative = dir + "/" + fname;
                File file = new File(this.cacheDir + relative);
                // only serve files inside the cache directory
                if (!file.getCanonicalPath().startsWith(new File(this.cacheDir).getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException(relative);
                }
                FileInputStream fi = new FileInputStream(file);
                Response response = newChunkedResponse(Response.Status.OK, "application/octet-stream", fi);
                response.addHeader("Access-Control-Allow-Origin", "*");
                response.addHeader("Access-Control-Max-Age", "3628800");
                response.addHeader("Cache-Control", " max-age=2592000, public,");
                return response;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Reached both after an exception and when the action is not "get".
        Response response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Max-Age", "3628800");
        response.addHeader("Cache-Control", " max-age=2592000, public,");
        return response;
    }
}
