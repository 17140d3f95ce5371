// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project
// calls. It carries the settings into UserConfig, runs QCloudOfflineEngine, and hands results and
// errors to the TtsResultListener on the main thread.
package com.tencent.cloud.libqcloudtts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.libqcloudtts.engine.TtsText;
import com.tencent.cloud.libqcloudtts.engine.UserConfig;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.QCloudOfflineEngine;

import java.nio.ByteBuffer;

public class TtsController {
    private static TtsController instance;
    private TtsResultListener listener;

    public static synchronized TtsController getInstance() {
        if (instance == null) {
            instance = new TtsController();
        }
        return instance;
    }

    public static synchronized void release() {
        QCloudOfflineEngine.release();
        UserConfig.release();
        instance = null;
    }

    public void setOfflineResourceDir(String dir) {
        UserConfig.getInstance().setResourceDir(dir);
    }

    public void setOfflineAuthParamDoOffline(String lic, String sign, String licPk) {
        UserConfig.getInstance().setOfflineAuthLic(lic);
        UserConfig.getInstance().setOfflineAuthSign(sign);
        UserConfig.getInstance().setOfflineAuthLicPk(licPk);
    }

    public void setOfflineAuthParamDoOnline(String secretId, String secretKey, String licKey, String licPk) {
        UserConfig.getInstance().setOfflineAuthSecretId(secretId);
        UserConfig.getInstance().setOfflineAuthSecretKey(secretKey);
        UserConfig.getInstance().setOfflineAuthLicKey(licKey);
        UserConfig.getInstance().setOfflineAuthLicPk(licPk);
    }

    public void setOfflineVoiceSpeed(float speed) {
        UserConfig.getInstance().setOfflineSpeed(speed);
    }

    public void setOfflineVoiceType(String voiceType) {
        UserConfig.getInstance().setOfflineVoiceType(voiceType);
    }

    public void setOfflineVoiceVolume(float volume) {
        UserConfig.getInstance().setOfflineVolume(volume);
    }

    public void init(Context context, TtsMode mode, TtsResultListener listener) {
        this.listener = listener;
        UserConfig.getInstance().setContext(context);
        UserConfig.getInstance().setTtsmode(mode);
        QCloudOfflineEngine.getInstance().doInit(listener);
    }

    /**
     * Runs the engine now and returns its error, if any; the result reaches the listener later, on
     * the main thread, so a caller can register the request first.
     */
    public TtsError synthesize(String text, String requestId) {
        final Handler main = new Handler(Looper.getMainLooper());
        return QCloudOfflineEngine.getInstance().Synthesizer(new TtsText(text, requestId),
                (ByteBuffer data, TtsText ttsText, int mode, String resultCode, TtsError error) -> main.post(() -> {
                    if (error != null) {
                        listener.onError(error, ttsText.getRequestId(), resultCode);
                    } else {
                        byte[] bytes = data.array();
                        listener.onSynthesizeData(bytes, ttsText.getRequestId(),
                                UserConfig.getInstance().getOfflineVoiceType(), bytes.length, resultCode);
                    }
                }));
    }
}
