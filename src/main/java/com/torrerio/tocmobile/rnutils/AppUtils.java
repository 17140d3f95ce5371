/*
 * Bridges app metadata, storage-permission checks, app exit and a locally cached "earth" web
 * bundle to React Native JavaScript. The bundle lives under the app's cache directory in
 * earth-cache/, or in the APK assets as a fallback. openLocalEarthUpdate sets a static flag and
 * starts a delayed background check that compares the applied version with a remote version.json.
 * When the remote one is newer, it downloads a zip, emits percent events, unzips it into
 * earthCacheTmp and writes version_.json. isLocalEarthUpdate reports that pending state, and
 * initLocalEarth later swaps the new build into place. isLocalEarthInit tells EarthRequestServer
 * whether to serve from the cache or from the assets.
 */
package com.torrerio.tocmobile.rnutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.torrerio.tocmobile.appManager;
import com.torrerio.tocmobile.tileserver.EarthRequestServer;
import com.tencent.mm.opensdk.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every bridge method resolves its promise and never rejects it, so JavaScript sees failures as
 * false or null rather than as exceptions.
 */
public class AppUtils extends ReactContextBaseJavaModule {

    /**
     * Written by openLocalEarthUpdate and read only when the delayed check fires, so the most
     * recent call wins for every check still waiting.
     */
    private static boolean bOpenLocalEarthUpdate = false;
    /**
     * Static so the static helpers and the download callback can reach the React context; it is
     * only set once a module instance has been constructed, and each new instance overwrites it.
     */
    private static ReactApplicationContext mContext;

    public AppUtils(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name through NativeModules.
        return "AppUtils";
    }

    @ReactMethod
    public void getAppInfo(Promise promise) {
        try {
            String appName = getAppName(mContext);
            String versionName = getVersionName(mContext);
            int nVersionCode = getVersionCode(mContext);
            // Same layout used by every earth method: version.json is the applied version,
            // version_.json is a downloaded but unapplied one, build is the live bundle,
            // earthCacheTmp holds an unzipped update and earth-cache.zip is the download.
            String outputPath = mContext.getCacheDir().getAbsolutePath() + "/earth-cache/";
            File versionFile = new File(outputPath + "version.json");
            WritableMap map = Arguments.createMap();
            map.putString("appName", appName);
            map.putString("versionName", versionName);
            map.putInt("versionCode", nVersionCode);
            // Default when neither the cache nor the assets hold a version file.
            map.putString("earthVersion", "Online");
            // A cached version.json takes priority over the bundled asset copy.
            if (versionFile.exists()) {
                FileInputStream fis = new FileInputStream(versionFile);
                // The buffer is sized from the file length and filled in one read; the file is
                // expected to be a small JSON object with a string "version".
                byte[] buffer = new byte[(int) versionFile.length()];
                fis.read(buffer);
                fis.close();
                String str = new String(buffer, "UTF-8");
                JSONObject obj = new JSONObject(str);
                map.putString("earthVersion", obj.getString("version"));
            } else if (isAssetFileExists("earth-cache")) {
                InputStream fis = mContext.getAssets().open("earth-cache/version.json", AssetManager.ACCESS_UNKNOWN);
                // available() is used as the asset size; a zero length leaves earthVersion as
                // "Online".
                int length = fis.available();
                byte[] buffer = new byte[length];
                if (length > 0) {
                    fis.read(buffer);
                    String str = new String(buffer, "UTF-8");
                    JSONObject obj = new JSONObject(str);
                    map.putString("earthVersion", "Ori" + obj.getString("version"));
                }
                fis.close();
            }
            promise.resolve(map);
        } catch (Exception ex) {
            // Any failure, such as unreadable JSON or a missing "version" key, yields null instead
            // of a partial map.
            promise.resolve(null);
        }
    }

    /**
     * Request code passed to startActivityForResult for the all-files-access settings screen.
     */
    public static final int REQUEST_CODE = 1234;
    /**
     * Holds the promise of an in-flight permission request until onPermissionResult is called; a
     * later request replaces it.
     */
    static Promise permissionPromise;

    /**
     * Resolves the pending promise at most once and then clears it, so a result arriving with no
     * request outstanding is ignored.
     */
    public static void onPermissionResult(boolean hasPermission) {
        if (permissionPromise != null) {
            permissionPromise.resolve(hasPermission);
            permissionPromise = null;
        }
    }

    @ReactMethod
    public void requestStoragePermissionR(Promise promise) {
        try {

            // All-files access exists only from Android 11 (API R); older versions resolve true
            // without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    promise.resolve(true);
                } else {
                    // Opens the system settings page for this package, identified by a "package:"
                    // URI, instead of a runtime permission dialog.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                    mContext.getCurrentActivity().startActivityForResult(intent, REQUEST_CODE);
                    // The promise stays unresolved here and is settled later through
                    // onPermissionResult with the user's choice.
                    permissionPromise = promise;
                }
            } else {
                promise.resolve(true);
            }
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void checkStoragePermissionR(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Unlike the request method, this only reads the current state and never opens
                // settings.
                promise.resolve(Environment.isExternalStorageManager());
            } else {
                promise.resolve(true);
            }
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void exitApp(Promise promise) {
        try {
            // The promise resolves true only if the exit call returns without throwing.
            appManager.getAppManager().AppExit(mContext);
            promise.resolve(true);
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }


    @ReactMethod
    public void openLocalEarthUpdate(boolean bOpen, int secondDelay, Promise promise) {
        try {
            // Passing false cancels the effect of any check already scheduled, because the flag is
            // only read once the delay has elapsed.
            bOpenLocalEarthUpdate = bOpen;
            // Returns immediately after scheduling; the check, download and unzip all run on other
            // threads.
            updateLocalEarth(mContext, secondDelay);
            promise.resolve(true);
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isLocalEarthUpdate(Promise promise) {
        try {
            boolean isUpdate = false;
            String outputPath = mContext.getCacheDir().getAbsolutePath() + "/earth-cache/";
            File currentVersionFile = new File(outputPath + "version.json");
            File latestVersionFile = new File(outputPath + "version_.json");
            // A pending version_.json with no applied version.json counts as an update ready to
            // apply.
            if (!currentVersionFile.exists() && latestVersionFile.exists()) { // 新版本已下载，等待应用
                isUpdate = true;
                Log.d("isLocalEarthUpdate", "ready");
            } else if (currentVersionFile.exists() && latestVersionFile.exists()) { // 比较两个版本号
                FileInputStream fis = new FileInputStream(currentVersionFile);
                byte[] buffer = new byte[(int) currentVersionFile.length()];
                fis.read(buffer);
                fis.close();
                String str = new String(buffer, "UTF-8");
                JSONObject currentVersion = new JSONObject(str);

                fis = new FileInputStream(latestVersionFile);
                buffer = new byte[(int) latestVersionFile.length()];
                fis.read(buffer);
                fis.close();
                str = new String(buffer, "UTF-8");
                JSONObject latestVersion = new JSONObject(str);
                // Example: latest "15" and current "12" gives 15 > 12, so true; a non-numeric
                // version throws and resolves false.
                isUpdate = Integer.parseInt(latestVersion.getString("version")) > Integer.parseInt(currentVersion.getString("version"));
                Log.d("isLocalEarthUpdate", latestVersion.getString("version") + " " + currentVersion.getString("version"));
            }
            promise.resolve(isUpdate);
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }

    /**
     * Lists only the top-level asset entries, so it matches a folder or file name at the asset
     * root and not a nested path.
     */
    private static boolean isAssetFileExists(String fileName) {
        AssetManager manager = mContext.getAssets();
        try {
            // 获得该文件夹下的子文件名
            String[] subFileNames = manager.list("");
            for (int i = 0; i < subFileNames.length; i++) {
                // Only the argument is trimmed; entry names are compared exactly.
                if (subFileNames[i].equals(fileName.trim())) {
                    System.out.println(fileName + "存在");
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(fileName + "不存在");
            // Both an asset listing error and a missing name end in false.
            return false;
        }
        System.out.println(fileName + "不存在");
        return false;
    }

    @ReactMethod
    public void isLocalEarthInit(Promise promise) {
        try {
            boolean isInit = false;
            String outputPath = mContext.getCacheDir().getAbsolutePath() + "/earth-cache/";
            File currentVersionFile = new File(outputPath + "version.json");
            File latestVersionFile = new File(outputPath + "version_.json");
            File buildPath = new File(outputPath + "build");
            // The cache is used only when an applied version and a build folder exist and no
            // update is pending; otherwise control falls through to the assets.
            if (currentVersionFile.exists() && buildPath.exists() && !latestVersionFile.exists()) { // 存储路径已经初始化
                isInit = true;
                EarthRequestServer.setEarthPath(outputPath, false, mContext);
            } else if (isAssetFileExists("earth-cache")) { // 使用 assets 目录中的原始地球
                isInit = true;
                // The empty path with true selects the bundled assets instead of a file-system
                // path.
                EarthRequestServer.setEarthPath("", true, mContext);
            }
            promise.resolve(isInit);
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }

    /**
     * Returns null when the package cannot be found.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Resolves the label resource ID from the application info and looks it up; returns null when
     * the package cannot be found.
     */
    public static String getAppName(Context context) {
        PackageManager manager = context.getPackageManager();
        int nameId = 0;
        String appName = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            nameId = info.applicationInfo.labelRes;
            appName = context.getResources().getString(nameId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Deletes children depth-first because File.delete cannot remove a non-empty directory; only
     * the final delete's result is returned, and a child that remains makes it false.
     */
    private static boolean DeleteDirectory(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // Child delete results are ignored here; they only matter through the parent's final
            // delete.
            for (File f : files) {
                DeleteDirectory(f);
            }
        }
        return file.delete();
    }

    /**
     * Applies a downloaded update that is already extracted; it does nothing unless earthCacheTmp
     * exists.
     */
    public static void initLocalEarth(Context context) {
        String outputPath = context.getCacheDir().getAbsolutePath() + "/earth-cache/";
        File zipPath = new File(outputPath + "earth-cache.zip");
        File dirPath = new File(outputPath + "earthCacheTmp");
        // Steps run in a fixed order: remove the old build, move the new build in, remove the temp
        // folder, then swap the version files. Each failure returns early and leaves the remaining
        // steps undone.
        if (dirPath.exists()) { // 应用已下载的新版本
            Log.d("localEarth", "localEarth: build update start");
            // 删除 build
            File buildPath = new File(outputPath + "build");
            if (buildPath.exists()) {
                // The old build must be gone before the rename, which needs the target name to be
                // free.
                boolean isBuildDelete = DeleteDirectory(buildPath);
                if (!isBuildDelete) { // 删除 build 失败 退出
                    Log.d("localEarth", "localEarth: build delete failed");
                    return;
                }
            }
            // renameTo build
            dirPath = new File(outputPath + "earthCacheTmp/build");
            boolean isBuildUpdate = dirPath.renameTo(new File(outputPath + "build"));
            if (!isBuildUpdate) { // build 修改失败
                Log.d("localEarth", "localEarth: build renameTo failed");
                return;
            }

            // 删除 earthCacheTmp
            dirPath = new File(outputPath + "earthCacheTmp");
            // The temp folder is removed only after its build has been moved, so its absence marks
            // a finished swap.
            boolean isEarthCacheTmpDelete = DeleteDirectory(dirPath);
            if (!isEarthCacheTmpDelete) {
                Log.d("localEarth", "localEarth: earthCacheTmp delete failed");
                return;
            }

            // 处理版本号
            File currentVersionFile = new File(outputPath + "version.json");
            // The old version.json is removed before the rename so version_.json can take its
            // name.
            if (currentVersionFile.exists()) { // 如果原始的 version 存在则删除
                boolean isCurVersionDelete = currentVersionFile.delete();
                if (!isCurVersionDelete) {
                    Log.d("localEarth", "localEarth: version delete failed");
                    return;
                }
            }
            File latestVersionFile = new File(outputPath + "version_.json");
            // When this rename succeeds, version_.json disappears and isLocalEarthUpdate stops
            // reporting a pending update.
            if (latestVersionFile.renameTo(new File(outputPath + "version.json"))) {
                Log.d("localEarth", "localEarth: update success");
            }
        }
    }

    /**
     * 更新本地地球
     *
     * @param context 上下文
     * @param secondDelay 延迟秒数
     */
    private static void updateLocalEarth(Context context, int secondDelay) {
        // A dedicated thread with its own Looper keeps the delay and the network I/O off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A Looper must be prepared before new Handler() can be created on this thread.
                Looper.prepare();
                // The delay is in milliseconds, computed as a long; for example, secondDelay 5
                // gives 5000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // the check is this loop's only message: the thread ends after it
                        Looper.myLooper().quitSafely();
                        // The flag is read here, at run time, so it reflects the latest
                        // openLocalEarthUpdate call.
                        if (!bOpenLocalEarthUpdate) {
                            return;
                        }
                        try {
                            String outputPath = context.getCacheDir().getAbsolutePath() + "/earth-cache/";
                            File currentVersionFile = new File(outputPath + "version.json");
                            JSONObject currentVersion = null;
                            JSONObject latestVersion = null;
                            // The local version comes from the cache first and from the bundled
                            // asset otherwise; if neither exists, currentVersion stays null.
                            if (currentVersionFile.exists()) {
                                FileInputStream fis = new FileInputStream(currentVersionFile);
                                byte[] buffer = new byte[(int) currentVersionFile.length()];
                                fis.read(buffer);
                                fis.close();
                                String str = new String(buffer, "UTF-8");
                                currentVersion = new JSONObject(str);
                            } else {
                                // Same asset read as in getAppInfo, without the "Ori" prefix.
                                if (isAssetFileExists("earth-cache")) {
                                    InputStream fis = mContext.getAssets().open("earth-cache/version.json", AssetManager.ACCESS_UNKNOWN);
                                    int length = fis.available();
                                    byte[] buffer = new byte[length];
                                    if (length > 0) {
                                        fis.read(buffer);
                                        String str = new String(buffer, "UTF-8");
                                        currentVersion = new JSONObject(str);
                                    }
                                    fis.close();
                                }

                                // 创建地球缓存目录
                                new File(outputPath).mkdirs();
                            }

                            HttpURLConnection connection = null;
                            try {
                                // Fetches the remote version JSON line by line; any network or
                                // parse error is swallowed and leaves latestVersion null.
                                URL url = new URL("https://earth-updates.example/sim-web/version.json");//创建URL
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestMethod("GET");
                                InputStream is = connection.getInputStream();
                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                                StringBuilder sb = new StringBuilder();
                                String line;//循环读取流
                                while ((line = bufferedReader.readLine()) != null) {
                                    sb.append(line).append('\n');//将读取的流append到字符串中
                                }
                                latestVersion = new JSONObject(sb.toString());
                            } catch (Exception ex) {
                            } finally {
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }

                            // The decision has three cases: both versions known means a numeric
                            // compare, only the remote known means update, and no remote means no
                            // update.
                            boolean isUpdate = false;
                            if (latestVersion != null && currentVersion != null) {
                                int newVersionCode = Integer.parseInt(latestVersion.getString("version"));
                                int curVersionCode = Integer.parseInt(currentVersion.getString("version"));
                                isUpdate = newVersionCode > curVersionCode;
                            } else {
                                // With no local version at all, any reachable remote version
                                // triggers a download.
                                if (latestVersion != null && currentVersion == null) {
                                    isUpdate = true;
                                }
                            }

                            if (isUpdate) {
                                URL url = new URL("https://earth-updates.example/sim-web/sim-web-app.zip");
                                // Copied into a final local so the anonymous callback can capture
                                // it.
                                JSONObject finalLatestVersion = latestVersion;
                                // enqueue runs the download on OkHttp's own threads, so this
                                // handler thread finishes without waiting for it.
                                new OkHttpClient().newCall(new Request.Builder().get().url(url).build())
                                        .enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                Log.d("localEarth", "localEarth: download failed " + e);
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                if (response.isSuccessful() && response.body() != null) { // 下载成功
                                                    // contentLength is -1 when the server sends no
                                                    // length; that case is handled when progress is
                                                    // computed.
                                                    long total = Objects.requireNonNull(response.body()).contentLength();
                                                    long current = 0;
                                                    int progress = 0;
                                                    File destination = new File(outputPath + "earth-cache.zip");
                                                    // Any existing earth-cache.zip is overwritten.
                                                    try (FileOutputStream outputStream = new FileOutputStream(destination)) {
                                                        InputStream inputStream = Objects.requireNonNull(response.body()).byteStream();
                                                        byte[] buffer = new byte[1024];
                                                        int bytesRead;
                                                        // 读取并写入文件
                                                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                                                            outputStream.write(buffer, 0, bytesRead);
                                                            current += bytesRead;
                                                            // without a content length (-1) no progress is known
                                                            int progressTmp = total > 0 ? (int) (current * 100 / total) : 0;
                                                            // An event is emitted only when the whole percent
                                                            // changes; for example, with total 2,000,000 and
                                                            // current 1,000,000 it sends 50. With unknown length
                                                            // it stays 0 and sends nothing.
                                                            if (progress != progressTmp) {
                                                                progress = progressTmp;
                                                                // The same event name carries download percents and
                                                                // then a final 100 after extraction.
                                                                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("com_torrerio_earthNeedUpdate", progressTmp);
                                                                Log.d("localEarth", "download read: " + progressTmp);
                                                            }
                                                        }
                                                        outputStream.flush();
                                                        outputStream.close();

                                                        // 解压 zip
                                                        boolean isUnZip = FileTools.unZipFile(outputPath + "earth-cache.zip", outputPath + "/earthCacheTmp");
                                                        // version_.json is written only after a successful
                                                        // unzip, so isLocalEarthUpdate reports a pending
                                                        // update only once earthCacheTmp is filled.
                                                        if (isUnZip) { // 保存版本文件
                                                            File latestVersionFile = new File(outputPath + "version_.json");
                                                            // Stores the remote JSON exactly as fetched, so its
                                                            // "version" string is what later comparisons parse.
                                                            latestVersionFile.createNewFile();
                                                            String strVer = finalLatestVersion.toString();
                                                            FileOutputStream fosVer = new FileOutputStream(latestVersionFile);
                                                            fosVer.write(strVer.getBytes());
                                                            fosVer.close();

                                                            if (destination.exists()) {
                                                                destination.delete();
                                                            }
                                                            // Sent after extraction and the version file write,
                                                            // so JavaScript can treat 100 as ready to apply.
                                                            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("com_torrerio_earthNeedUpdate", 100);
                                                            Log.d("localEarth", "localEarth: download success " + strVer);
                                                        } else {
                                                            // The zip is deleted on both branches; a failed
                                                            // unzip leaves no version_.json.
                                                            if (destination.exists()) {
                                                                destination.delete();
                                                            }
                                                            Log.d("localEarth", "unzip: failed");
                                                        }


                                                    } catch (Exception ex) {
                                                        Log.e("localEarth", "error" + ex);
                                                    }
                                                }
                                                // The response is closed on every path, including
                                                // unsuccessful status codes.
                                                response.close();
                                            }
                                        });
                            }
                        } catch (Exception ex) {
                            // Errors before the download starts, such as unreadable local JSON or
                            // a non-numeric version, end the check silently.
                            Log.e("localEarth", "error" + ex);
                        }
                    }
                }, secondDelay * 1000L);
                // Blocks this thread, running the posted check, until the check itself quits the
                // Looper.
                Looper.loop();
            }
        }).start();
    }


}
