/*
 * Tests SMap's file storage. Works holds each map as name.smam with edit info in Works/edit, and
 * Map holds a copy under a stamped name with its own edit folder. setCurrent(true) makes listing
 * read Works. With setCurrent(false), or with no call as in the first test, listing reads the
 * stamped copies in Map. The tests cover saving, listing order, free-name selection, save-as into
 * a chosen folder, renaming, deleting, and names that would leave the folder.
 */
package com.torrerio.tocmobile.maping;

import static com.torrerio.tocmobile.JsSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.torrerio.tocmobile.JsSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SMapTest {
    @Rule
    public final JsSide js = new JsSide();
    private SMap sMap;
    private File map;
    private File works;

    /**
     * Both folders come from the context's external files directory, so every test writes inside
     * the app's own storage.
     */
    @Before
    public void setUp() {
        sMap = js.module("SMap");
        map = js.context.getExternalFilesDir("Map");
        works = js.context.getExternalFilesDir("Works");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Parent folders are created first, so a test can write into a folder that does not exist yet.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * saveMap writes the map as JSON, so the number 2 becomes 2.0. saveMapcontent writes its
     * string verbatim. Each save also leaves a copy in Map named name_ plus a stamp, in no fixed
     * order, and its edit info in Map/edit. getMapList gives the stored edit JSON for each file
     * and "{}" for a missing one. getMapInfoByPath returns the file's text.
     */
    @Test
    public void saveKeepsAStampedCopyInMapAndTheWorkInWorksWithEditInfo() throws Exception {
        JavaOnlyMap data = JavaOnlyMap.of("layers", 2.0);
        assertEquals(true, call(p -> sMap.saveMap(data, "park", "park.png", p)));
        assertEquals(true, call(p -> sMap.saveMapcontent("{\"v\":1}", "lake", "lake.png", p)));

        assertEquals("{\"layers\":2.0}", read(new File(works, "park.smam")));
        assertEquals("{\"v\":1}", read(new File(works, "lake.smam")));
        JavaOnlyArray stamped = call(p -> sMap.getMapNameList(p));
        assertEquals(2, stamped.size());
        assertTrue(stamped.getString(0).startsWith("lake_") || stamped.getString(1).startsWith("lake_"));
        assertTrue(new File(map, "edit/" + stamped.getString(0) + ".smam").exists());

        sMap.setCurrent(true);
        JavaOnlyArray info = call(p -> sMap.getMapList(JavaOnlyArray.of("park.smam", "none.smam"), p));
        assertEquals("park.png", new JSONObject(info.getString(0)).getString("thumbnail"));
        assertEquals("{}", info.getString(1));
        assertEquals("{\"v\":1}", call(p -> sMap.getMapInfoByPath(new File(works, "lake.smam").getPath(), p)));
    }

    /**
     * Only .smam files are listed, newest modification time first and with the extension removed,
     * so times 2000 s, 1000 s and 3000 s give c, b, a. With setCurrent(false) the empty Map folder
     * gives no names.
     */
    @Test
    public void namesAreListedNewestFirstWithoutExtension() throws Exception {
        sMap.setCurrent(true);
        String[] names = {"b", "a", "c"};
        long[] times = {2000_000, 1000_000, 3000_000};
        for (int i = 0; i < names.length; i++) {
            File file = new File(works, names[i] + ".smam");
            write(file, "{}");
            file.setLastModified(times[i]);
        }
        write(new File(works, "notes.txt"), "");
        assertEquals(JavaOnlyArray.of("c", "b", "a"), call(p -> sMap.getMapNameList(p)));
        sMap.setCurrent(false);
        assertEquals(0, ((JavaOnlyArray) call(p -> sMap.getMapNameList(p))).size());
    }

    /**
     * A free name is chosen: park first, then park_0 because park is taken, then a third name that
     * is neither of those. Each save writes both the map and its edit info.
     */
    @Test
    public void saveNewTakesANameNoWorkHasYet() throws Exception {
        assertEquals("park", call(p -> sMap.saveNewMapcontent("{}", "park", "", p)));
        assertEquals("park_0", call(p -> sMap.saveNewMap(new JavaOnlyMap(), "park", "", p)));
        String third = call(p -> sMap.saveNewMapcontent("{}", "park", "", p));
        assertFalse(third.equals("park") || third.equals("park_0"));
        assertTrue(new File(works, third + ".smam").exists());
        assertTrue(new File(works, "edit/" + third + ".smam").exists());
    }

    /**
     * The first save-as writes trip.smam, and a second save with overwrite off takes trip_0.smam.
     * With overwrite on, the path is reused and the content is replaced with "three". Edit info
     * goes to the folder's edit subfolder. When the target folder is a file, both variants return
     * "".
     */
    @Test
    public void saveAsWritesIntoTheFolderOverwritingOrUnderAFreshName() throws Exception {
        String folder = new File(js.context.getExternalFilesDir(null), "export").getPath();
        String first = call(p -> sMap.saveMapcontentAs("one", "trip", folder, "t.png", false, p));
        assertEquals(folder + "/trip.smam", first);
        String second = call(p -> sMap.saveMapAs(JavaOnlyMap.of("n", 2.0), "trip", folder, "t.png", false, p));
        assertEquals(folder + "/trip_0.smam", second);
        assertEquals(first, call(p -> sMap.saveMapcontentAs("three", "trip", folder, "t.png", true, p)));

        assertEquals("three", read(new File(first)));
        assertEquals("{\"n\":2.0}", read(new File(second)));
        assertEquals("t.png", new JSONObject(read(new File(folder, "edit/trip_0.smam"))).getString("thumbnail"));

        File notAFolder = new File(folder, "trip.smam");   // the map cannot be written there
        assertEquals("", call(p -> sMap.saveMapcontentAs("four", "trip", notAFolder.getPath(), "t.png", true, p)));
        assertEquals("", call(p -> sMap.saveMapAs(new JavaOnlyMap(), "trip", notAFolder.getPath(), "t.png", true, p)));
    }

    /**
     * Renaming moves the map together with its edit info. Renaming c to the existing name z
     * resolves false and leaves c untouched. Deleting removes both files. deleteOtherMap(["b"])
     * removes b, so only c is listed.
     */
    @Test
    public void renameAndDeleteActOnTheMapAndItsEditInfo() throws Exception {
        sMap.setCurrent(true);
        for (String name : new String[]{"a", "b", "c"}) {
            call(p -> sMap.saveMapcontent("{}", name, "", p));
        }
        assertEquals(true, call(p -> sMap.renameMap("a.smam", "z", p)));
        assertTrue(new File(works, "z.smam").exists() && new File(works, "edit/z.smam").exists());
        assertFalse(new File(works, "a.smam").exists() || new File(works, "edit/a.smam").exists());
        assertEquals(false, call(p -> sMap.renameMap("c.smam", "z", p)));   // another map's name
        assertTrue(new File(works, "c.smam").exists() && new File(works, "edit/c.smam").exists());

        assertEquals(true, call(p -> sMap.deleteMap("z.smam", p)));
        assertFalse(new File(works, "z.smam").exists() || new File(works, "edit/z.smam").exists());

        sMap.deleteOtherMap(JavaOnlyArray.of("b"));
        assertEquals(JavaOnlyArray.of("c"), call(p -> sMap.getMapNameList(p)));
    }

    /**
     * Names containing "../" are refused. delete and rename resolve false, deleteOtherMap leaves
     * the outside file as it was, and the map c is not moved.
     */
    @Test
    public void namesLeavingTheFolderChangeNothing() throws Exception {
        sMap.setCurrent(true);
        File outside = new File(works.getParentFile(), "outside.smam");
        write(outside, "keep");
        call(p -> sMap.saveMapcontent("{}", "c", "", p));

        assertEquals(false, call(p -> sMap.deleteMap("../outside.smam", p)));
        assertEquals(false, call(p -> sMap.renameMap("c.smam", "../moved", p)));
        sMap.deleteOtherMap(JavaOnlyArray.of("../outside"));
        assertEquals("keep", read(outside));
        assertTrue(new File(works, "c.smam").exists());
    }
}
