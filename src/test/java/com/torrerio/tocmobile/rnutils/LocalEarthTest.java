/*
 * Tests the local earth web app: update check, download, apply and serving, through AppUtils and
 * STileServer. EarthUpdateServer serves files below the temp folder root and records each request
 * path. openLocalEarthUpdate schedules a version check that fetches sim-web/version.json and, when
 * the served version is newer, downloads and unzips sim-web-app.zip, emitting PROGRESS events. The
 * next Application.onCreate applies the download into earth-cache, whose build folder
 * STileServer's earth server then serves on loopback. tearDown switches the check off and stops
 * both servers so their threads cannot reach the next test.
 */
package com.torrerio.tocmobile.rnutils;

import static com.torrerio.tocmobile.JsSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.torrerio.tocmobile.JsSide;

import example.earthupdates.EarthUpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalEarthTest {
    /**
     * Event name under which percent progress arrives; every run ends with 100.
     */
    private static final String PROGRESS = "com_torrerio_earthNeedUpdate";
    @Rule
    public final JsSide js = new JsSide();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private EarthUpdateServer updateServer;
    private File served;
    private File earth;
    private AppUtils appUtils;
    private STileServer tiles;

    @Before
    public void setUp() throws Exception {
        served = folder.newFolder("sim-web");
        updateServer = new EarthUpdateServer(folder.getRoot(), 443,
                System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray());
        // Holds the installed version in version.json and the downloaded, not yet applied version
        // in version_.json, as aDownloadedVersionCountsAsAnUpdateOnlyWhenNewer shows.
        earth = new File(js.context.getCacheDir(), "earth-cache");
        appUtils = js.module("AppUtils");
        tiles = js.module("STileServer");
    }

    @After
    public void tearDown() throws Exception {
        // false with delay 0 cancels any pending check before the servers stop.
        call(p -> appUtils.openLocalEarthUpdate(false, 0, p));
        call(tiles::stopRequestEarthServer);
        updateServer.stop();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes name/text pairs, so an odd count indexes past the end of the array.
     */
    private static void zip(File zip, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Returns the status code as text for anything but 200, otherwise the content type, a space
     * and the body.
     */
    private static String get(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (connection.getResponseCode() != 200) {
            return connection.getResponseCode() + "";
        }
        try (InputStream in = connection.getInputStream()) {
            return connection.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The port is released before the caller binds it, so another process could take it in
     * between.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void anUpdateIsDownloadedAppliedAtStartAndServed() throws Exception {
        // 20000 seeded random bytes give the zip bulk, and the test needs more than two progress
        // events. ISO_8859_1 turns each byte into one char before zip writes it as UTF-8.
        byte[] noise = new byte[20000];
        new Random(1).nextBytes(noise);
        write(new File(served, "version.json"), "{\"version\":\"7\"}");
        zip(new File(served, "sim-web-app.zip"), "build/index.html", "<html>earth 7</html>",
                "build/js/app.js", "start()", "build/noise.txt", new String(noise, StandardCharsets.ISO_8859_1));
        // With nothing downloaded or installed, the reported earth version is "Online".
        assertEquals("Online", ((JavaOnlyMap) call(appUtils::getAppInfo)).getString("earthVersion"));

        assertEquals(true, call(p -> appUtils.openLocalEarthUpdate(true, 0, p)));
        // 100 comes once when the download is read, once more when it is unzipped
        for (int i = 0; i < 2000 && Collections.frequency(js.events(PROGRESS), 100) < 2; i++) {
            Thread.sleep(10);
        }
        List<Object> progress = js.events(PROGRESS);
        assertTrue(progress.toString(), progress.size() > 2 && progress.get(progress.size() - 1).equals(100));
        assertEquals(true, call(appUtils::isLocalEarthUpdate));
        // Downloaded but not applied: an update is pending and the local earth is not yet
        // initialised.
        assertEquals(false, call(appUtils::isLocalEarthInit));

        // Re-running onCreate swaps the download in, so init becomes true and no update remains
        // pending.
        js.activity.getApplication().onCreate(); // the next start of the app applies it
        assertEquals(true, call(appUtils::isLocalEarthInit));
        assertEquals(false, call(appUtils::isLocalEarthUpdate));
        int port = freePort();
        assertEquals(true, call(p -> tiles.startRequestEarthServer(port, p)));
        // The zip's build/ prefix does not appear in the URLs: build/index.html is served at "/"
        // and build/js/app.js at "/js/app.js", each with its content type.
        assertEquals("text/html <html>earth 7</html>", get(port, "/"));
        assertEquals("application/javascript start()", get(port, "/js/app.js"));

        JavaOnlyMap info = call(appUtils::getAppInfo);
        assertEquals("7", info.getString("earthVersion"));
        // These values come from the app's own manifest, not from the earth files.
        assertEquals("ToC Mobile", info.getString("appName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
    }

    @Test
    public void nothingIsDownloadedWhenTheServersVersionIsNotNewer() throws Exception {
        write(new File(served, "version.json"), "{\"version\":\"7\"}");
        zip(new File(served, "sim-web-app.zip"), "build/index.html", "");
        write(new File(earth, "version.json"), "{\"version\":\"7\"}");

        call(p -> appUtils.openLocalEarthUpdate(true, 0, p));
        // Waits up to 20 s for the first request, then 500 ms more so that any zip download would
        // have time to show up.
        for (int i = 0; i < 2000 && updateServer.requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(500);
        assertEquals(List.of("/sim-web/version.json"), updateServer.requests);
        // No version_.json means nothing was downloaded or unpacked.
        assertFalse(new File(earth, "version_.json").exists());
    }

    @Test
    public void theCheckWaitsForItsDelayAndFalseStopsIt() throws Exception {
        write(new File(served, "version.json"), "{\"version\":\"1\"}");
        write(new File(earth, "version.json"), "{\"version\":\"1\"}");
        // Delay of 30 s, measured on Robolectric's clock: 29 s of ShadowSystemClock time must give
        // no request, and the 30th second must give one.
        call(p -> appUtils.openLocalEarthUpdate(true, 30, p));
        Thread.sleep(1000); // its thread posts the check
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        Thread.sleep(300);
        assertEquals(List.of(), updateServer.requests);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int i = 0; i < 2000 && updateServer.requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("/sim-web/version.json"), updateServer.requests);

        call(p -> appUtils.openLocalEarthUpdate(true, 30, p));
        // Switching off before the delay ends must cancel the pending check; after 30 s the
        // request count is still 1.
        call(p -> appUtils.openLocalEarthUpdate(false, 0, p));
        Thread.sleep(1000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Thread.sleep(300);
        assertEquals(1, updateServer.requests.size());
    }

    @Test
    public void aDownloadedVersionCountsAsAnUpdateOnlyWhenNewer() throws Exception {
        // Installed 4, downloaded 3: not an update. Downloaded 5 later: an update.
        write(new File(earth, "version.json"), "{\"version\":\"4\"}");
        write(new File(earth, "version_.json"), "{\"version\":\"3\"}");
        assertEquals(false, call(appUtils::isLocalEarthUpdate));
        write(new File(earth, "version_.json"), "{\"version\":\"5\"}");
        assertEquals(true, call(appUtils::isLocalEarthUpdate));
    }

    @Test
    public void aZipEntryLeavingItsFolderIsRefused() throws Exception {
        File zip = folder.newFile("evil.zip");
        zip(zip, "../evil.txt", "x");
        File target = folder.newFolder("out");
        // The static unzip refuses an entry that climbs out of the target folder and returns
        // false.
        assertFalse(FileTools.unZipFile(zip.getPath(), target.getPath()));
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }

    @Test
    public void theEarthServerAnswers404ForMissingFilesAndPathsOutsideTheBuild() throws Exception {
        write(new File(earth, "version.json"), "{\"version\":\"2\"}");
        write(new File(earth, "build/index.html"), "earth");
        // version.json plus build/index.html written by hand count as an initialised earth,
        // without any download.
        assertEquals(true, call(appUtils::isLocalEarthInit));
        int port = freePort();
        assertEquals(true, call(p -> tiles.startRequestEarthServer(port, p)));
        assertEquals("404", get(port, "/missing.js"));
        // %2e%2e is an encoded "..". version.json exists, but it sits outside build, so the answer
        // must be 404.
        assertEquals("404", get(port, "/%2e%2e/version.json"));
    }
}
