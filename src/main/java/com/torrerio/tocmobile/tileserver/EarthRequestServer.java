package com.torrerio.tocmobile.tileserver;

import android.content.res.AssetManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.tencent.mm.opensdk.utils.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * HTTP server for the web app build, read from disk or from the APK assets, on this device's
 * loopback address only.
 */
public class EarthRequestServer extends NanoHTTPD {
    private static String g_path;
    private static boolean g_isAsset;
    private static ReactApplicationContext mContext;

    public EarthRequestServer(int port) throws IOException {
        super("127.0.0.1", port);
        // Starts serving right away with a 5000 ms socket read timeout, on a non-daemon thread.
        start(5000, false);
    }

    @Override
    public Response serve(String uri, Method method,
                          Map<String, String> header,
                          Map<String, String> parms,
                          Map<String, String> files) {
        return handleGetMethod(parms, uri);
    }

    @Override
    public void stop() {
        super.stop();
    }

    Response returnFile(String path, String headerStr) throws IOException {
        Log.d("localHttp", path);
        InputStream fi;
        if (g_isAsset) {
            // The asset name includes g_path: with g_path "/web", "/" is read from
            // "earth-cache/web/build/index.html".
            fi = mContext.getAssets().open("earth-cache" + path, AssetManager.ACCESS_UNKNOWN);
        } else {
            fi = new FileInputStream(path);
        }
        Response response = newChunkedResponse(Response.Status.OK, headerStr, fi);
        // Any origin may read the response. Preflight results may be cached for 3628800 s (42
        // days), and responses for 2592000 s (30 days).
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Max-Age", "3628800");
        response.addHeader("Cache-Control", " max-age=2592000, public,");
        return response;
    }

    Response handleGetMethod(Map<String, String> parms, String uri) {
        try {
            // The root maps to index.html. Query parameters play no part in choosing the file.
            if (uri.equals("/")) {
                String completePath = g_path + "/build/index.html";
                return returnFile(completePath, "text/html");
            } else {
                String completePath = g_path + "/build" + uri;
                // only serve files inside the build directory
                if (!g_isAsset && !new File(completePath).getCanonicalPath()
                        .startsWith(new File(g_path + "/build").getCanonicalPath() + File.separator)) {
                    throw new FileNotFoundException(uri);
                }
                // Extensions are matched case-insensitively. Unknown extensions are sent as
                // generic binary.
                String headerStr = "application/octet-stream";
                if (completePath.toLowerCase().endsWith(".json")) {
                    headerStr = "application/json";
                } else if (completePath.toLowerCase().endsWith(".css")) {
                    headerStr = "text/css";
                } else if (completePath.toLowerCase().endsWith(".png")) {
                    headerStr = "image/png";
                } else if (completePath.toLowerCase().endsWith(".jpg") ||
                        completePath.toLowerCase().endsWith(".jpeg")) {
                    headerStr = "image/jpg";
                } else if (completePath.toLowerCase().endsWith(".svg")) {
                    headerStr = "image/svg+xml";
                } else if (completePath.toLowerCase().endsWith(".gif")) {
                    headerStr = "image/gif";
                } else if (completePath.toLowerCase().endsWith(".js")) {
                    headerStr = "application/javascript";
                }
                return returnFile(completePath, headerStr);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Response response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Max-Age", "3628800");
            response.addHeader("Cache-Control", " max-age=2592000, public,");
            return response;
        }
    }

    public static void setEarthPath(String path, boolean isAsset, ReactApplicationContext context) {
        g_path = path;
        g_isAsset = isAsset;
        mContext = context;
    }
}
