/*
 * Exposes an offline text-to-speech engine to React Native JavaScript as a module that answers
 * through promises and one device event. init first syncs the license file between the app's
 * private files directory and a copy on external storage, then hands the auth fields to
 * TencentTTS. The engine reports its license result to ttsResultListener, which backs the license
 * up again on success and emits a license event. synthesize stores a callback in resultMap under a
 * fresh UUID, and the listener looks that id up when audio bytes or an error arrive. No method
 * here rejects its promise; failures resolve with null.
 */
package com.torrerio.tocmobile.tts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.torrerio.tocmobile.rnutils.FileTools;
import com.tencent.cloud.libqcloudtts.TtsError;
import com.tencent.cloud.libqcloudtts.TtsResultListener;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.AuthErrorCode;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.QCloudOfflineAuthInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SAudioSynthesizer extends ReactContextBaseJavaModule {
    /**
     * Also returned by getName, so changing this string changes the module name JavaScript uses to
     * find this class.
     */
    private static String TAG = "SAudioSynthesizer";//打印log的tag
    private ReactApplicationContext mContext;

    // filled on the JS thread, read on the engine's thread
    Map<String, ResultCallback> resultMap = new ConcurrentHashMap<>();
    /**
     * One wrapper lives as long as the module. Its controller stays null until init runs, so a
     * synthesize call before init throws inside its try and resolves null.
     */
    private TencentTTS mTTs;

    public SAudioSynthesizer(ReactApplicationContext context) {
        super();
        mContext = context;
        mTTs = new TencentTTS(mContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Relative to the external storage root. All three license helpers append the file name
     * qcloud_tts.lic to it.
     */
    private String backupPath = "/Android/.config"; //备份 lic 的路径

    /**
     * 备份每次初始化之后的 lic
     */
    private void backupSecret() {
        try {
            //检查目录读写权限
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without the storage permission, API 30 and above may still go on when the app
                // holds all-files access. Below API 30 there is no such fallback, and the backup
                // is skipped with no log.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R || !Environment.isExternalStorageManager()) {
                    return;
                }
            }

            File internalDir = mContext.getFilesDir();
            File secret = new File(internalDir.toString() + "/qcloud_tts.lic");
            if (secret.exists()) {
                String backup = Environment.getExternalStorageDirectory().getPath() + backupPath;
                File backupFile = new File(backup + "/qcloud_tts.lic");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                // On a first run the hidden folder may not exist, and createNewFile would then
                // throw, which the catch only logs.
                if (!backupFile.getParentFile().exists()) {
                    backupFile.getParentFile().mkdirs();
                }
                backupFile.createNewFile();
                FileTools.copy(secret, backupFile);
            }
        } catch (Exception e) {
            // Every failure is only logged, so a failed backup never stops init or the license
            // event.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 还原备份的 lic
     */
    private void restoreSecret() {
        // Mirrors backupSecret in the other direction and checks the read permission instead. Any
        // license already in the files directory is replaced by the external copy.
        try {
            //检查目录读写权限
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R || !Environment.isExternalStorageManager()) {
                    return;
                }
            }

            String backup = Environment.getExternalStorageDirectory().getPath() + backupPath;
            File backupFile = new File(backup + "/qcloud_tts.lic");
            if (backupFile.exists()) {
                File internalDir = mContext.getFilesDir();
                File secret = new File(internalDir.toString() + "/qcloud_tts.lic");
                if (secret.exists()) {
                    secret.delete();
                }
                secret.createNewFile();
                FileTools.copy(backupFile, secret);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 同步机密文件
     */
    private void syncSecret() {
        // Copies only when exactly one side exists. An internal license with no backup is backed
        // up, and a backup with no internal license is restored. When both or neither exist,
        // nothing happens.
        try {
            File internalDir = mContext.getFilesDir();
            File secret = new File(internalDir.toString() + "/qcloud_tts.lic");

            String backup = Environment.getExternalStorageDirectory().getPath() + backupPath;
            File backupFile = new File(backup + "/qcloud_tts.lic");
            if (secret.exists() && !backupFile.exists()) {
                backupSecret();
            } else if (!secret.exists() && backupFile.exists()) {
                restoreSecret();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 初始化语音合成功能
     *
     * @param info    授权信息,包含的字段: licKey、licPk、secretID、secretKey
     * @param promise 初始化调用后返回 null
     */
    @ReactMethod
    public void init(ReadableMap info, final Promise promise) {
        try {
            // Runs before the engine starts, so a license restored from external storage is
            // already in the files directory when the engine looks for it.
            syncSecret();
            // A key missing from info stays an empty string and is still passed to the engine.
            String licKey = "";
            String licPk = "";
            String secretID = "";
            String secretKey = "";
            if (info.hasKey("licKey")) {
                licKey = info.getString("licKey");
            }
            if (info.hasKey("licPk")) {
                licPk = info.getString("licPk");
            }
            if (info.hasKey("secretID")) {
                secretID = info.getString("secretID");
            }
            if (info.hasKey("secretKey")) {
                secretKey = info.getString("secretKey");
            }
            // The license outcome comes later, through onOfflineAuthInfo and the license event.
            // This promise resolves with null as soon as the call returns, whether or not the
            // license is valid.
            mTTs.initOfflineLicDoOnline(licKey, licPk, secretID, secretKey, ttsResultListener);
            promise.resolve(null);
        } catch (Exception exception) {
            promise.resolve(null);
        }
    }

    /**
     * 获取音色文件存放的路径
     *
     * @param promise 返回音色文件存放的路径
     */
    @ReactMethod
    public void getAudioResourceDir(final Promise promise) {
        // Only builds the path under the private files directory; nothing here creates the folder.
        promise.resolve(mContext.getFilesDir().getAbsolutePath() + "/wxofflinevoice/synthesizer/voices");
    }

    /**
     * 获取音色列表
     *
     * @param promise 返回音色名称列表
     */
    @ReactMethod
    public void getVoiceList(final Promise promise) {
        // Copied in list order into a bridge array; an empty list resolves an empty array.
        ArrayList<String> voiceList = OfflineResourceManager.getVoiceList(mContext);
        WritableArray voices = Arguments.createArray();
        for (int i = 0; i < voiceList.size(); i++) {
            String vItem = voiceList.get(i);
            voices.pushString(vItem);
        }
        promise.resolve(voices);
    }

    /**
     * 文字转语音
     *
     * @param info    text voice speed volume 内容
     * @param promise 返回包含 base64, duration 的对象
     */
    @ReactMethod
    public void synthesize(ReadableMap info, final Promise promise) {
        try {
            String text = info.getString("text");
            String voiceName = "M206";
            // Voice M206, speed 1 and volume 1 apply when the keys are absent. The doubles are
            // narrowed to float for the engine below.
            double speed = 1;
            double volume = 1;
            if (info.hasKey("voice")) {
                voiceName = info.getString("voice");
            }
            if (info.hasKey("speed")) {
                speed = info.getDouble("speed");
            }
            if (info.hasKey("volume")) {
                volume = info.getDouble("volume");
            }
            // A fresh UUID keys resultMap, so the listener can route data back to this call's
            // promise. It is registered before the engine starts, which may answer at once.
            String requestId = UUID.randomUUID().toString();
            resultMap.put(requestId, new ResultCallback() {
                @Override
                public void onResult(byte[] data) {
                    promise.resolve(getSynthesizeResult(data));
                }

                @Override
                public void onError(String err) {
                    promise.resolve(null);
                }
            });
            TtsError rsp = mTTs.synthesize(text, voiceName, (float)speed, (float)volume, requestId);
            // A non-null TtsError means the request was refused at once. Its callback is dropped
            // and the promise resolves with null.
            if (rsp != null) {
                resultMap.remove(requestId);
                promise.resolve(null);
            }

        } catch (Exception exception) {
            promise.resolve(null);
        }
    }

    /**
     * data转预期结果
     */
    WritableMap getSynthesizeResult(byte[] data) {
        // NO_WRAP keeps the base64 on one line, so it can be joined straight into the data URL
        // below.
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        String duration = "0";
        try {
            // create temp file that will hold byte array
            File tempMp3 = File.createTempFile("SAudioSynthesizeTemp", ".mp3");
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(data);
            fos.flush();
            fos.close();

            retr.setDataSource(tempMp3.getAbsolutePath());
            duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retr.release();
            tempMp3.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WritableMap obj = Arguments.createMap();
        obj.putString("base64", "data:audio/mp3;base64," + base64);
        // the decoder may find no duration: 0 then too
        obj.putDouble("duration", duration == null ? 0 : Double.parseDouble(duration));
        return obj;
    }

    /**
     * Passed to the engine in init, and its callbacks run on the engine's thread. The license
     * callback and the request callbacks both go through it.
     */
    TtsResultListener ttsResultListener = new TtsResultListener() {
        // 引擎授权状态
        @Override
        public void onOfflineAuthInfo(QCloudOfflineAuthInfo info) {
            if (info.getError().getCode() == AuthErrorCode.OFFLINE_AUTH_SUCCESS.getCode()) {
                // A license just accepted is copied out at once, so a later install can restore it
                // through syncSecret.
                backupSecret();
                String result = "tts离线引擎授权成功 到期时间：" + info.getExpireTime() + " deviceid：" + info.getDeviceId() + " debug info:"
                        + info.getResponse() + " auth voice list:" + info.getVoiceAuthList();
                Log.d(TAG, result);
            } else {
                String result = "tts离线引擎授权失败:" + info.getError().getMessage() + " 到期时间：" + info.getExpireTime()
                        + " deviceid：" + info.getDeviceId() + " debug info:" + info.getResponse() + " auth voice list:"
                        + info.getVoiceAuthList();
                Log.d(TAG, result);
            }
            // JS receives valid, message and expireTime. Error code -109 sends the same event with
            // the same shape, and also ends the request it came with.
            WritableMap jsonObject = Arguments.createMap();
            jsonObject.putBoolean("valid", info.getError().getCode() == AuthErrorCode.OFFLINE_AUTH_SUCCESS.getCode());
            jsonObject.putString("message", info.getError().getMessage());
            jsonObject.putString("expireTime", info.getExpireTime());
            mContext.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("com.torrerio.tocmobile.audiosyn.license", jsonObject);
        }

        @Override
        public void onError(TtsError ttsError, String requestId, String resultCode) {
            try {
                // 错误码 -109 按授权无效通知 JS
                if (ttsError.getCode() == -109) {
                    WritableMap jsonObject = Arguments.createMap();
                    jsonObject.putBoolean("valid", false);
                    jsonObject.putString("message", ttsError.getMessage());
                    jsonObject.putString("expireTime", "");
                    mContext.getJSModule(
                            com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("com.torrerio.tocmobile.audiosyn.license", jsonObject);
                }
                // An empty requestId has no callback to find, so only the -109 event, if any, goes
                // out.
                if (!requestId.equals("")) {
                    // The callback runs before the entry is removed, and its promise resolves with
                    // null.
                    resultMap.get(requestId).onError(ttsError.getMessage());
                    resultMap.remove(requestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSynthesizeData(final byte[] ttsData, String requestId, String curVoiceName, int dataLen,
                String resultCode) {
            try {
                // The entry is removed after the first delivery, so each request's promise
                // resolves once with the whole byte array.
                if (!requestId.equals("")) {
                    resultMap.get(requestId).onResult(ttsData);
                    resultMap.remove(requestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each synthesize call creates one of these around its promise. onResult resolves the map from
     * getSynthesizeResult, and onError resolves null.
     */
    interface ResultCallback {

        /**
         * 语音合成业务完成
         */
        public void onResult(byte[] data);

        public void onError(String errorInfo);
    }

}
