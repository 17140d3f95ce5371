/*
 * Exposes map storage to React Native JavaScript as the native module "SMap". Map data is stored
 * as ".smam" JSON text files, and each one has a same-named file under an "edit/" subfolder that
 * holds its edit time and thumbnail path. Two app-specific external folders, "Map" and "Works",
 * are kept. saveMap, saveNewMap and their content variants write a timestamped copy to Map and a
 * plain-named copy to Works, while listing, edit-info reading, deleting and renaming act on
 * whichever folder setCurrent last chose through the shared static CURRENT_PATH. Every promise is
 * resolved, never rejected, so failures reach JavaScript as false, "", an empty or partial list,
 * or "{}".
 */
package com.torrerio.tocmobile.maping;

import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SMap extends ReactContextBaseJavaModule {

    /**
     * Static, so every instance of the module shares this context and the paths below;
     * constructing a new instance overwrites them and resets CURRENT_PATH to the Map folder.
     */
    private static ReactApplicationContext mContext = null;

    /**
     * Both folder paths end with "/", so callers can append "edit/" or a file name directly, and
     * fileIn relies on its dir argument ending in a separator.
     */
    private static String MAP_PATH = "";

    private static String MAP_PATH_WORKS = "";

    /**
     * Folder that getMapNameList, getMapList, deleteMap, deleteOtherMap and renameMap work in;
     * only setCurrent and the constructor change it.
     */
    private static String CURRENT_PATH = "";

    /**
     * Records the last flag passed to setCurrent.
     */
    private static Boolean WORKS = false;

    public SMap(ReactApplicationContext reactContext) {
        super(reactContext);
        // 获取数据文件读取路径
        mContext = reactContext;
        MAP_PATH = mContext.getExternalFilesDir("Map").getPath() + "/";
        MAP_PATH_WORKS = mContext.getExternalFilesDir("Works").getPath() + "/";
        // Starts in the Map folder until JavaScript calls setCurrent(true).
        CURRENT_PATH = MAP_PATH;

    }

    /**
     * The name JavaScript uses to find this module among React Native's native modules.
     */
    @Override
    public String getName() {
        return "SMap";
    }

    /**
     * 获取文件palth下所有后缀名为suffix的文件
     */
    public ArrayList<String> getFileName(String path, String suffix) {
        ArrayList<String> fileNameList = new ArrayList<>();
        try {
            // listFiles returns null for a missing path or a non-directory, so files.length then
            // throws and the catch returns an empty list.
            File[] files = new File(path).listFiles();
            //按照时间排序
            int length = files.length;
            // Exchange sort that puts newer files first: for each position i, any later file with
            // a larger lastModified is swapped in. A directory sitting at position i is not
            // compared, so it stays where it is for that pass.
            for (int i = 0; i < length - 1; i++) {
                for (int j = i + 1; j < length; j++) {
                    if (files[i].isDirectory()) {
                        continue;
                    }
                    if (files[j].lastModified() > files[i].lastModified()) {
                        File temp = files[i];
                        files[i] = files[j];
                        files[j] = temp;
                    }
                }
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    continue;
                }
                String fileName = files[i].getName();
                // The name is trimmed and lowercased before matching, so "City.SMAM" matches the
                // suffix ".smam"; the suffix itself is not lowercased.
                if (fileName.trim().toLowerCase().endsWith(suffix)) {
                    fileNameList.add(fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileNameList;
    }

    /**
     * Reads the whole file as text. readLine drops line breaks, so a file with the two lines "{"
     * and "}" comes back as "{}".
     */
    public String getJsonFile(String fileName) throws IOException {
        FileInputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String result = new String();
        try {
            inputStream = new FileInputStream(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
            bufferedReader.close();
            inputStream.close();
        } catch (Exception e) {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            e.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * 获取所有地图名称
     */
    @ReactMethod
    public void getMapNameList(Promise promise) {
        WritableArray nameList = Arguments.createArray();
        try {
            ArrayList<String> fileNameList = getFileName(CURRENT_PATH, ".smam");
            for (String name : fileNameList) {
                // Cuts at the last dot, which belongs to ".smam", so "city_1.smam" becomes
                // "city_1" even when the name holds other dots.
                nameList.pushString(name.substring(0, name.lastIndexOf(".")));
            }
            promise.resolve(nameList);
        } catch (Exception e) {
            promise.resolve(nameList);
        }
    }

    /**
     * 作品列表第一次读取地图
     */
    @ReactMethod
    public void getMapList(ReadableArray nameList, Promise promise) {
        // Each name is expected to include its ".smam" extension. The result keeps the same order
        // as nameList, one string per name.
        WritableArray contentList = Arguments.createArray();
        try {
            for (int i = 0; i < nameList.size(); i++) {
                //先读取edit文件夹里面的内容
                File file = fileIn(CURRENT_PATH + "edit/", nameList.getString(i));
                // fileIn returns null for a name that resolves outside the edit folder, and such a
                // name gets "{}" like a missing edit file.
                if (file != null && file.exists()) {
                    contentList.pushString(getJsonFile(CURRENT_PATH + "edit/" + nameList.getString(i)));
                } else { //不存在时 传空
                    contentList.pushString("{}");
                }
            }
            promise.resolve(contentList);
        } catch (Exception e) {
            promise.resolve(contentList);
        }
    }

    /**
     * 通过地图路径获取地图内容
     */
    @ReactMethod
    public void getMapInfoByPath(final String path, final Promise promise) {
        // Reads on a separate thread and resolves from there. The path is used exactly as given,
        // not limited to the current folder, and getJsonFile already turns a missing or unreadable
        // file into "" or a partial string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    result = getJsonFile(path);
                    promise.resolve(result);
                } catch (Exception e) {
                    promise.resolve(result);
                }
            }
        }).start();
    }

    /**
     * 获取目录dir下名为name的文件，不在该目录下时返回null
     */
    private static File fileIn(String dir, String name) throws IOException {
        // Both paths are canonicalized so "." and ".." segments are resolved before the prefix
        // test. For example, with dir ".../Map/edit/" and name "../a.smam", the file resolves to
        // ".../Map/a.smam", which is not under ".../Map/edit/", so null is returned.
        File base = new File(dir).getCanonicalFile();
        File file = new File(dir + name);
        // Adding the separator means the folder itself (an empty name) and sibling folders such as
        // "edit2" are not accepted. The returned File is the uncanonicalized dir + name.
        if (file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
            return file;
        }
        return null;
    }

    private InputStream getInputStream(String fileName) {
        InputStream is = null;
        Uri uri = getFileUri(fileName, false);
        try {
            is = mContext.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
        }
        return is;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Only the byte buffer is closed
     * here; the input stream stays open for its owner to close.
     */
    private static byte[] getInputStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } finally {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
    }

    private Uri getFileUri(String filePath, boolean resolvedPath) {
        Uri uri = Uri.parse(filePath);
        if (uri.getScheme() == null) {
            // No prefix, assuming that provided path is absolute path to file
            File file = new File(filePath);
            if (!resolvedPath) {
                file.isDirectory();
            }
            uri = Uri.parse("file://" + filePath);
        }
        return uri;
    }

    /**
     * 作品列表删除文件
     */
    @ReactMethod
    public void deleteMap(final String smfilePath, final Promise promise) {
        boolean deleteResult = false;
        try {

            // smfilePath is a file name with its extension, relative to the current folder. Both
            // the map and its edit entry must resolve inside their folders, or nothing is deleted
            // and false is returned.
            File deletePath = fileIn(CURRENT_PATH + "edit/", smfilePath);
            File deletefile = fileIn(CURRENT_PATH, smfilePath);
            if (deletePath == null || deletefile == null) {
                promise.resolve(deleteResult);
                return;
            }
            // The edit entry is removed first and its result is ignored, so the promise reports
            // only whether the map file itself was deleted; a missing map file gives false.
            if (deletePath.exists()) {
                deletePath.delete();
            }
            deleteResult = deletefile.delete();
            promise.resolve(deleteResult);
        } catch (Exception e) {
            promise.resolve(deleteResult);
        }

    }

    /**
     * 删除传入名字的地图
     */
    @ReactMethod
    public void deleteOtherMap(final ReadableArray nameList) {
        // Takes names without extension and returns nothing to JavaScript. An exception ends the
        // loop, and names after the failing one are left untouched.
        try {
            for (int i = 0; i < nameList.size(); i++) {
                File file = fileIn(CURRENT_PATH + "edit/", nameList.getString(i) + ".smam");
                File fileMap = fileIn(CURRENT_PATH, nameList.getString(i) + ".smam");
                // A name that resolves outside either folder is skipped, and the remaining names
                // are still processed.
                if (file == null || fileMap == null) {
                    continue;
                }
                if (file.exists()) {
                    file.delete();
                }
                if (fileMap.exists()) {
                    fileMap.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 作品列表修改地图名字
     */
    @ReactMethod
    public void renameMap(final String oldName, final String newName, final Promise promise) {
        // oldName includes ".smam" while newName does not; both the map file and its edit entry
        // are moved to newName + ".smam".
        boolean isRename = false;
        try {
            File nameFile = fileIn(CURRENT_PATH + "edit/", oldName);
            File newNameFile = fileIn(CURRENT_PATH + "edit/", newName + ".smam");
            File oldfile = fileIn(CURRENT_PATH, oldName);
            File newFile = fileIn(CURRENT_PATH, newName + ".smam");
            // a name that another map already has is refused, so that map is kept
            if (nameFile == null || newNameFile == null || oldfile == null || newFile == null || newFile.exists()) {
                promise.resolve(isRename);
                return;
            }
            // The edit entry is renamed first and its result is ignored; the promise reflects only
            // the main file's rename.
            if (nameFile.exists()) {
                nameFile.renameTo(newNameFile);
            }
            isRename = oldfile.renameTo(newFile);
            promise.resolve(isRename);

        } catch (Exception e) {
            promise.resolve(isRename);
        }

    }

    /**
     * 作品列表是否是作品文件夹
     */
    @ReactMethod
    public void setCurrent(boolean works) {
        // Reset first so that passing false always returns to the Map folder, whatever was chosen
        // before.
        CURRENT_PATH = MAP_PATH;
        WORKS = works;
        if (works) {
            CURRENT_PATH = MAP_PATH_WORKS;
        }
    }

    /**
     * 保存地图
     */
    @ReactMethod
    public void saveMap(final ReadableMap data, String filename, String content, final Promise promise) {
        // Always writes to both the Map and Works folders, whatever CURRENT_PATH is. If the first
        // write succeeds and the second throws, false is returned while the Map copy remains.
        try {
            Date dt = new Date(System.currentTimeMillis());
            // Appended to the name, this makes each save in the Map folder a new file, for example
            // "city" + "_yyyy.MM.ddHH:mm:ss" + ".smam", whereas the Works copy below keeps the
            // plain name and is overwritten each time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyy.MM.ddHH:mm:ss"); //设置显示格式
            String nowTime = simpleDateFormat.format(dt);  // 包装获取时间
            Gson gson = new Gson();
            HashMap<String, Object> mapData = data.toHashMap();
            String mapContent = gson.toJson(mapData);
            // The serialized JSON of data is what gets written; content only becomes the thumbnail
            // entry in the edit file.
            save(mapContent, filename + nowTime, MAP_PATH, content);
            save(mapContent, filename, MAP_PATH_WORKS, content);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * 创建新地图
     */
    @ReactMethod
    public void saveNewMap(final ReadableMap data, String filename, String content, final Promise promise) {
        // 作品名字+后缀 修改 ；保存;
        try {
            // Finds a name not yet used in the Works folder. On a clash, the suffix is the list
            // index of the clashing file, and the scan restarts from the top. Trace: list
            // ["x.smam", "a.smam", "a_1.smam"] with "a" clashes at index 1 to give "a_1", then
            // clashes at index 2 to give "a_2", and a clean pass keeps "a_2". Because the list is
            // newest first, the chosen suffix depends on modification times.
            ArrayList<String> fileNameList = getFileName(MAP_PATH_WORKS, ".smam");
            String newName = filename;
            for (int i = 0; i < fileNameList.size(); i++) {
                if (fileNameList.get(i).equals(newName + ".smam")) {
                    newName = filename + "_" + i;
                    i = -1;
                }
            }

            Date dt = new Date(System.currentTimeMillis());
            // Unlike saveMap, this pattern has a space between the date and the time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyy.MM.dd HH:mm:ss"); //设置显示格式
            String nowTime = simpleDateFormat.format(dt);  // 包装获取时间
            Gson gson = new Gson();
            HashMap<String, Object> mapData = data.toHashMap();
            String mapContent = gson.toJson(mapData);
            save(mapContent, newName + nowTime, MAP_PATH, content);
            save(mapContent, newName, MAP_PATH_WORKS, content);
            // Resolves the chosen name without extension, so JavaScript learns of any "_n" suffix;
            // "" signals failure.
            promise.resolve(newName);
        } catch (Exception e) {
            promise.resolve("");
        }
    }

    /**
     * 保存地图到其他位置
     */
    @ReactMethod
    public void saveMapAs(final ReadableMap data, String filename, String filepath, String content, boolean isOverwrite, final Promise promise) {
        // The target folder is created if needed; its edit subfolder is created later by save.
        try {
            if (!new File(filepath).exists()) {
                new File(filepath).mkdirs();
            }
            ArrayList<String> fileNameList = getFileName(filepath, ".smam");
            // With isOverwrite an existing file of the same name is replaced; otherwise the same
            // index-suffix search as saveNewMap picks a free name in filepath.
            if (!isOverwrite) {
                String newName = filename;
                for (int i = 0; i < fileNameList.size(); i++) {
                    if (fileNameList.get(i).equals(newName + ".smam")) {
                        newName = filename + "_" + i;
                        i = -1;
                    }
                }
                filename = newName;
            }

            Gson gson = new Gson();
            HashMap<String, Object> mapData = data.toHashMap();
            String mapContent = gson.toJson(mapData);
            save(mapContent, filename, filepath, content);
            // Resolves the full path of the written map file, built by joining with "/", or "" on
            // failure.
            promise.resolve(filepath + "/" + filename + ".smam");
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve("");
        }
    }

    // A failed write throws, so the callers do not report an unsaved map as saved.
    private void save(String data, String mapName, String mapPath, String picPath) throws IOException {
        // Writes data to mapPath/mapName.smam, then a JSON object with "editTime" and "thumbnail"
        // to mapPath/edit/mapName.smam. Text is encoded with the platform default charset.
        File desFileDir = new File(mapPath);
        Gson gson = new Gson();
        Date dt = new Date(System.currentTimeMillis());
        // A different, minute-precision format from the one in the file names, so the editTime of
        // a save made at 9:05 reads like "yyyyMMdd 09:05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm"); //设置显示格式
        String nowTime = simpleDateFormat.format(dt);  // 包装获取时间
        HashMap<String, String> editInfo = new HashMap<>();
        editInfo.put("editTime", nowTime);
        editInfo.put("thumbnail", picPath);
        String editInfoJson = gson.toJson(editInfo);
        File desFileDirEdit = new File(mapPath, "edit/");
        try {
            File des;
            //先保存smap数据
            desFileDir.mkdirs();
            // The map file is written before the edit entry, so a failure on the first write
            // leaves no new edit entry, while a failure on the second leaves a map without fresh
            // edit info. mkdirs results are not checked, and a folder that could not be created
            // shows up as an exception from FileOutputStream.
            des = new File(desFileDir, mapName + ".smam");
            try (OutputStream os = new FileOutputStream(des)) {
                os.write(data.getBytes());
            }
            //再保存编辑信息
            desFileDirEdit.mkdirs();
            des = new File(desFileDirEdit, mapName + ".smam");
            try (OutputStream os = new FileOutputStream(des)) {
                os.write(editInfoJson.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 保存地图内容
     */
    @ReactMethod
    public void saveMapcontent(String mapcontent, String mapName, String picPath, final Promise promise) {
        // Same flow as saveMap, except mapcontent is already a string and is written as given,
        // without going through Gson.
        try {
            Date dt = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyy.MM.ddHH:mm:ss"); //设置显示格式
            String nowTime = simpleDateFormat.format(dt);  // 包装获取时间
            save(mapcontent, mapName + nowTime, MAP_PATH, picPath);
            save(mapcontent, mapName, MAP_PATH_WORKS, picPath);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * 保存新地图内容
     */
    @ReactMethod
    public void saveNewMapcontent(String mapcontent, String mapName, String picPath, final Promise promise) {
        // Same free-name search and two-folder write as saveNewMap, on a ready-made content
        // string; resolves the chosen name or "".
        try {
            ArrayList<String> fileNameList = getFileName(MAP_PATH_WORKS, ".smam");
            String newName = mapName;
            for (int i = 0; i < fileNameList.size(); i++) {
                if (fileNameList.get(i).equals(newName + ".smam")) {
                    newName = mapName + "_" + i;
                    i = -1;
                }
            }
            Date dt = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyy.MM.dd HH:mm:ss"); //设置显示格式
            String nowTime = simpleDateFormat.format(dt);  // 包装获取时间

            save(mapcontent, newName + nowTime, MAP_PATH, picPath);
            save(mapcontent, newName, MAP_PATH_WORKS, picPath);
            promise.resolve(newName);
        } catch (Exception e) {
            promise.resolve("");
        }
    }

    /**
     * 保存地图内容到其他文件夹
     */
    @ReactMethod
    public void saveMapcontentAs(String mapcontent, String mapName, String filepath, String thumbnailpath, boolean isOverwrite, final Promise promise) {
        try {

            if (!new File(filepath).exists()) {
                new File(filepath).mkdirs();
            }
            // Existing ".smam" names in the target folder, newest first, feed the rename search
            // when isOverwrite is false.
            ArrayList<String> fileNameList = getFileName(filepath, ".smam");

            if (!isOverwrite) {
                String newName = mapName;
                for (int i = 0; i < fileNameList.size(); i++) {
                    if (fileNameList.get(i).equals(newName + ".smam")) {
                        newName = mapName + "_" + i;
                        i = -1;
                    }
                }
                mapName = newName;
            }

            // Writes only to filepath, not to the Map or Works folders, and adds no timestamp to
            // the name.
            save(mapcontent, mapName, filepath, thumbnailpath);
            promise.resolve(filepath + "/" + mapName + ".smam");
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve("");
        }
    }

}
