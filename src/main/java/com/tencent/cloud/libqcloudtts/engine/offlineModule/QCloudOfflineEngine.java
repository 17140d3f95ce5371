/*
 * Runs offline speech synthesis through QCloudOflineTtsNative and delivers each result as a mono,
 * 16 kHz, 16-bit WAV buffer. doInit must succeed first: it authorizes from license data or online,
 * then initializes the native library with the resource directory from UserConfig, and only then
 * sets the mIsAuth and mIsInit flags that Synthesizer checks. Synthesizer applies the offline
 * voice, speed and volume, prepares GBK-encoded text, pulls PCM chunks until the native side
 * reports completion or failure, prepends a WAV header and passes the bytes to the callback.
 * release() sets mIsCancel so a running Synthesizer returns null at its next check without calling
 * back, then destroys native state and drops the singleton.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule;

import android.util.Log;

import com.tencent.cloud.libqcloudtts.TtsError;
import com.tencent.cloud.libqcloudtts.TtsErrorCode;
import com.tencent.cloud.libqcloudtts.TtsResultListener;
import com.tencent.cloud.libqcloudtts.engine.TaskResultListener;
import com.tencent.cloud.libqcloudtts.engine.TtsText;
import com.tencent.cloud.libqcloudtts.engine.UserConfig;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.AuthErrorCode;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.QCloudOfflineAuthInfo;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.QCloudSdkAuth;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

// mIsCancel -> 是否取消合成，置为True会立即返回
// mIsInit -> 是否初始化过
// mIsAuth -> 初始化时是否鉴权通过
public class QCloudOfflineEngine {

    private static final String TAG = "QCloudOfflineEngine";
    private static volatile QCloudOfflineEngine singleton;

    /**
     * volatile because release() sets it from another thread while Synthesizer polls it inside its
     * loop; it is never cleared on an instance, so a cancelled instance stays cancelled and a
     * fresh one comes only from getInstance() after release().
     */
    private volatile boolean mIsCancel = false;
    /**
     * Both flags stay false until a doInit call passes authorization, the resource-directory check
     * and native init; a failed doInit leaves them as they were.
     */
    private boolean mIsInit = false;
    private boolean mIsAuth = false;

    public static QCloudOfflineEngine getInstance() {
        if(singleton == null) {
            synchronized (QCloudOfflineEngine.class) {
                if (singleton == null) {
                    singleton = new QCloudOfflineEngine();
                }
            }
        }
        return singleton;
    }

    /**
     * Sets cancel first, then waits a fixed 500 ms so a Synthesizer loop on another thread can
     * reach a cancel check before destroy() runs; an interrupt during the wait is only printed and
     * destroy still runs.
     */
    public static void release() {
        synchronized (QCloudOfflineEngine.class) {
            if (singleton != null) {
                singleton.mIsCancel = true;
                singleton.mIsInit = false;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                QCloudOflineTtsNative.destroy();
                singleton = null;
            }
        }
    }

    // 离线合成的初始化操作，含鉴权
    public void doInit(TtsResultListener listener) {

        String secretId = UserConfig.getInstance().getOfflineAuthSecretId();
        String secretKey = UserConfig.getInstance().getOfflineAuthSecretKey();
        String token = UserConfig.getInstance().getOfflineAuthToken();
        String licKey = UserConfig.getInstance().getOfflineAuthLicKey();
        String licPk = UserConfig.getInstance().getOfflineAuthLicPk();
        String lic = UserConfig.getInstance().getOfflineAuthLic();
        String sign = UserConfig.getInstance().getOfflineAuthSign();
        QCloudOfflineAuthInfo offlineAuthInfo;

        // 有lic、licPk和sign时本地鉴权，否则在线鉴权
        if (lic != null && licPk != null && sign != null) {
            // If even one of the three is null, the online call is used instead and receives licPk
            // along with the secrets, licKey and the refresh flag.
            offlineAuthInfo = new QCloudSdkAuth().doAnthString(UserConfig.getInstance().getContext(), lic, sign, licPk);
        } else {
            offlineAuthInfo = new QCloudSdkAuth()
                    .doAnthOnline(UserConfig.getInstance().getContext(),
                            UserConfig.getInstance().isRefreshAuth(), secretId, secretKey, token, licKey, licPk);
        }

        // Any code other than success is reported as an auth failure; the flags stay unchanged and
        // onOfflineAuthInfo is not called.
        if (offlineAuthInfo.getError().getCode() != AuthErrorCode.OFFLINE_AUTH_SUCCESS.getCode()) {
            listener.onError(new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE), "", "");
            return;
        }
        // Checked after authorization, so a missing resource directory is reported as an init
        // failure even when auth succeeded.
        if(UserConfig.getInstance().getResourceDir() == null || UserConfig.getInstance().getResourceDir().length() < 1) {
            listener.onError(new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_INIT_FAILURE), "", "");
            return;
        }

        // The path reaches native code as bytes in the platform default charset; any non-zero
        // return is treated as failure.
        int init = QCloudOflineTtsNative.init(UserConfig.getInstance().getResourceDir().getBytes());
        if(init != 0) {
            listener.onError(new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_INIT_FAILURE), "", "");
            return;
        }
        mIsAuth = true;
        mIsInit = true;

        listener.onOfflineAuthInfo(offlineAuthInfo);
    }

    // 离线合成对外主要操作，结果通过callback返回
    // 入参：
    // text -> 待合成文本，不能超过1024个字符
    // callback -> 合成结果的回调
    // 出参：出错时返回错误，成功或取消时返回null
    public TtsError Synthesizer(TtsText text, TaskResultListener callback) {
        // 最后的结果
        TtsError ttsError = null;

        if(mIsCancel) {
            return null;
        }

        // Checked before mIsInit, and doInit sets both together, so calling Synthesizer before any
        // successful doInit yields the auth-failure error, not the init-failure one.
        if (!mIsAuth) {
            ttsError = new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE);
            if(callback != null) {
                callback.onResult(null, text, 1, null, ttsError);
            }
            return ttsError;
        }

        if (!mIsInit) {
            ttsError = new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_INIT_FAILURE);
            if(callback != null) {
                callback.onResult(null, text, 1, null, ttsError);
            }
            return ttsError;
        }

        // Counts UTF-16 chars of the Java string, not GBK bytes: 1024 Chinese characters pass here
        // and become 2048 bytes once encoded.
        if(text.getText().length() > 1024) {
            ttsError = new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_TEXT_TOO_LONG);
            if(callback != null){
                callback.onResult(null, text, 1, null, ttsError);
            }

            return ttsError;
        }

        try {
            // 设置发音人、语速和音量
            QCloudOflineTtsNative.setVoiceName(UserConfig.getInstance().getOfflineVoiceType());
            QCloudOflineTtsNative.setSpeed(UserConfig.getInstance().getOfflineSpeed());
            QCloudOflineTtsNative.setVolume(UserConfig.getInstance().getOfflineVolume());

            // getBytes("GBK") can throw UnsupportedEncodingException, which the catch below turns
            // into a failure result.
            int ret = QCloudOflineTtsNative.prepare(text.getText().getBytes("GBK"));
            if(ret < 0) {
                Log.d(TAG, "prepare failed!");
                // -111 表示发音人鉴权失败
                if (ret == -111) {
                    ttsError = new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_VOICE_AUTH_FAILURE);
                } else {
                    ttsError = new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_FAILURE);
                }
                if(callback != null){
                    callback.onResult(null, text, 1, null, ttsError);
                }

                return ttsError;
            }

            // 5 × 1,024,000 = 5,120,000 samples, about 10 MB, or 320 s of audio at 16000 samples
            // per second; this caps one result.
            short[] pcmData = new short[5 * 1024000];       // 存放PCM采样
            int[] pcmRealLen = new int[1];                  // 每次合成得到的PCM长度
            int rd = 0;                                     // 已合成的采样总数
            int synthesize;

            long startTime = System.currentTimeMillis();

            // 循环合成，直到完成或者合成失败
            do {
                // 如果取消合成，立即返回
                if(mIsCancel) {
                    QCloudOflineTtsNative.reset();
                    return null;
                }

                // A fresh buffer of the same size is allocated on every pass; the native call gets
                // buffer.length as its capacity and the produced sample count comes back in
                // pcmRealLen[0].
                short[] buffer = new short[5 * 1024000];
                synthesize = QCloudOflineTtsNative.synthesize(buffer, buffer.length, pcmRealLen, 1);
                // A chunk is appended only while the total stays below 5,120,000: with rd =
                // 5,100,000 a chunk of 30,000 is skipped, yet the loop keeps running and a later
                // chunk under 20,000 would still be appended.
                if(5 * 1024000 > rd + pcmRealLen[0]) {
                    System.arraycopy(buffer, 0, pcmData, rd, pcmRealLen[0]);
                    rd += pcmRealLen[0];
                }

            } while (synthesize > 0);

            Log.d(TAG, String.format("synthesize consuming: %dms", (System.currentTimeMillis() - startTime)));

            // A positive return keeps the loop going, 0 ends it normally and a negative value is a
            // failure; reset runs in both cases, before the cancel and failure checks.
            QCloudOflineTtsNative.reset();

            // 转换完成以后如果取消合成，立即返回
            if(mIsCancel) {
                return null;
            }

            // 合成失败
            if(synthesize < 0) {
                Log.d(TAG, "synthesize failed!");
                ttsError = new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_FAILURE);
                if(callback != null){
                    callback.onResult(null, text, 1, null, ttsError);
                }
                return ttsError;
            }

            int dataLen = rd * 2;   // PCM字节数

            // short 转为 byte, PCM => ByteBuffer
            ByteBuffer pcmBuffer = ByteBuffer.allocate(dataLen);
            // Writes each sample low byte first, e.g. 0x1234 becomes 0x34, 0x12 and -2 (0xFFFE)
            // becomes 0xFE, 0xFF, as little-endian WAV PCM requires.
            for(int i = 0; i < rd; ++i) {
                byte[] bytes = new byte[2];
                short val = pcmData[i];
                bytes[0] = (byte)(val & 0x00FF);
                bytes[1] = (byte)((val >> 8) & 0x00FF);

                // 低字节在前，高字节在后
                pcmBuffer.put(bytes[0]);
                pcmBuffer.put(bytes[1]);
            }

            // PCM => WAV header
            int ch = 1;             // channel
            int sampleRate = 16000; // sample rate
            int bitDepth = 16;      // bit depth
            ByteBuffer wavHeaderBuffer = ByteBuffer.allocate(44);
            ByteBuffer wavBuffer = ByteBuffer.allocate(dataLen + wavHeaderBuffer.capacity());

            byte[] wavHeader = new byte[44];
            wavHeader[0] = 'R';
            wavHeader[1] = 'I';
            wavHeader[2] = 'F';
            wavHeader[3] = 'F';
            // RIFF size is the file length minus the 8 bytes of the tag and this field, i.e.
            // dataLen + 36; 16000 samples give dataLen 32000 and a size of 32036.
            wavHeader[4] = (byte) ((dataLen + wavHeader.length - 8) & 0xff);
            wavHeader[5] = (byte) (((dataLen + wavHeader.length - 8) >> 8) & 0xff);
            wavHeader[6] = (byte) (((dataLen + wavHeader.length - 8) >> 16) & 0xff);
            wavHeader[7] = (byte) (((dataLen + wavHeader.length - 8) >> 24) & 0xff);
            wavHeader[8] = 'W';
            wavHeader[9] = 'A';
            wavHeader[10] = 'V';
            wavHeader[11] = 'E';
            wavHeader[12] = 'f';
            wavHeader[13] = 'm';
            wavHeader[14] = 't';
            wavHeader[15] = ' ';
            // fmt chunk size 16, then audio format 1 (uncompressed PCM) in bytes 20–21.
            wavHeader[16] = 0x10;
            wavHeader[17] = 0;
            wavHeader[18] = 0;
            wavHeader[19] = 0;
            wavHeader[20] = 1;
            wavHeader[21] = 0;
            wavHeader[22] = (byte)ch;
            wavHeader[23] = 0;
            wavHeader[24] = (byte) (sampleRate & 0xff);
            wavHeader[25] = (byte) ((sampleRate >> 8) & 0xff);
            wavHeader[26] = (byte) (((sampleRate >> 16)) & 0xff);
            wavHeader[27] = (byte) (((sampleRate >> 24)) & 0xff);
            // Byte rate is sampleRate × 2 = 32000, which equals sampleRate × ch × bitDepth / 8
            // only while ch is 1 and bitDepth is 16.
            wavHeader[28] = (byte) ((sampleRate * 2) & 0xff);
            wavHeader[29] = (byte) (((sampleRate * 2) >> 8) & 0xff);
            wavHeader[30] = (byte) (((sampleRate * 2) >> 16) & 0xff);
            wavHeader[31] = (byte) (((sampleRate * 2) >> 24) & 0xff);
            // Block align is 1 × 16 / 8 = 2 bytes per frame, followed by 16 bits per sample.
            wavHeader[32] = (byte) (ch * bitDepth / 8);
            wavHeader[33] = 0;
            wavHeader[34] = (byte) bitDepth;
            wavHeader[35] = 0;
            wavHeader[36] = 'd';
            wavHeader[37] = 'a';
            wavHeader[38] = 't';
            wavHeader[39] = 'a';
            wavHeader[40] = (byte) (dataLen & 0xff);
            wavHeader[41] = (byte) ((dataLen >> 8) & 0xff);
            wavHeader[42] = (byte) (((dataLen >> 16)) & 0xff);
            wavHeader[43] = (byte) (((dataLen >> 24)) & 0xff);

            // WAV header + PCM
            System.arraycopy(wavHeader, 0, wavBuffer.array(), 0, wavHeader.length);
            // wavBuffer is exactly dataLen + 44 bytes, so the PCM fills everything after the
            // header.
            System.arraycopy(pcmBuffer.array(), 0, wavBuffer.array(), wavHeader.length, pcmBuffer.capacity());

            // 转换完成以后如果取消合成，立即返回
            if(mIsCancel) {
                return null;
            }

            Log.d(TAG, String.format("data len: %d", wavBuffer.capacity()));

            // 回调
            if(callback != null) {
                // wrap yields a ByteBuffer at position 0 spanning all WAV bytes; ttsError is still
                // null here, so null is returned below.
                callback.onResult(ByteBuffer.wrap(wavBuffer.array()), text, 1, null, null);
            }

        } catch (UnsupportedEncodingException e) {
            // Reached only when GBK is unsupported; the error is returned, but the callback is not
            // invoked on this path.
            e.printStackTrace();
            ttsError = new TtsError(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_FAILURE);
        }

        return ttsError;
    }
}
