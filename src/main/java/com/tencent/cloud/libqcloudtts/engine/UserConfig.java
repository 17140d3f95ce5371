/*
 * Holds the engine's shared settings in one lazily created, process-wide instance. These cover the
 * online credentials, HTTP timeouts and online synthesis parameters, plus the offline synthesis
 * inputs: credentials, license data, resource directory, voice, speed and volume. Other engine
 * code reads values through getInstance() when it needs them. For example, the offline engine
 * reads the offline auth fields and resource directory in doInit, and the offline voice, speed and
 * volume on every Synthesizer call, so a change applies to later calls. A few setters clamp their
 * input into fixed ranges; the rest store what they are given, null included, and release() makes
 * the next getInstance() start from the defaults below.
 */
package com.tencent.cloud.libqcloudtts.engine;

import android.content.Context;

import com.tencent.cloud.libqcloudtts.TtsMode;

public class UserConfig {
    private static final String TAG = "UserConfig";

    /**
     * volatile so that the double-checked locking in getInstance() publishes a fully constructed
     * object; a thread that sees a non-null reference outside the lock also sees its initialized
     * fields.
     */
    private static volatile UserConfig singleton;

    /**
     * Checks once without the lock for the common fast path and again inside it, so two threads
     * racing on the first call still create only one instance.
     */
    public static UserConfig getInstance() {
        if (singleton == null) {
            synchronized(UserConfig.class) {
                if (singleton == null) {
                    singleton = new UserConfig();
                }
            }
        }
        return singleton;
    }

    /**
     * Only clears the static reference: code that already holds the old instance keeps it and its
     * values, while later getInstance() calls get a new object with default settings, so
     * credentials and the resource directory have to be set again.
     */
    public static void release() {
        synchronized(UserConfig.class) {
            if (singleton != null) {
                singleton = null;
            }
        }
    }

    /**
     * Stays null until setContext is called; doInit in the offline engine hands this value to both
     * of its authorization paths.
     */
    private Context mContext;
    private TtsMode mTtsmode = TtsMode.ONLINE;                                                                          // TTS模式，默认在线

    /**
     * Boxed so that an unset id stays null, which isValid treats as missing.
     */
    private Long appId;                                                                                                 // 腾讯端tts的appId，分配的用户标识
    private String secretId;                                                                                            // 腾讯端tts的secretId，用以签名
    private String secretKey;                                                                                           // 腾讯端tts的secretKey，用以签名
    private String token;                                                                                               // 腾讯端tts的secretToken，用以签名,临时密钥需要加上token进行校验

    /**
     * Both timeouts are in milliseconds; these defaults are assigned directly, while the setters
     * below keep later values within fixed ranges.
     */
    private int connectTimeout = 15 * 1000;                                                                             // 默认连接超时时间，15s
    private int readTimeout = 30 * 1000;                                                                                // 默认读超时，30s
    private int CheckNetworkIntervalTime = 300;                                                                          // 网络状态变化查询间隔
    private int projectId = 0;                                                                                          // 项目id
    private int voiceType = 1001;                                                                                       // 音色设置
    private float speed = 0;                                                                                          // 【合成可用】语速
    /**
     * A boxed Float, unlike speed, so setVolume can store null and getVolume can return it.
     */
    private Float volume = 0f;                                                                                          // 【合成可用】音量
    private int primaryLanguage = 1;                                                                                    // 语言类型（默认1）
    private String codec = "mp3";                                                                                       // 编码（默认mp3）
    private String region = "ap-shanghai";                                                                              // 默认在上海
    /**
     * Empty by default; the offline engine refuses to initialize while this is null or empty, so
     * offline use needs setResourceDir first, and its bytes go to the native init.
     */
    private String resourceDir = "";
    private float offlineVolume = 1.0f;                                                                                 // 离线合成下的发声音量
    private float offlineSpeed = 1.0f;                                                                                  // 离线合成下的发声语速
    /**
     * Null by default and passed as is to the native voice setter on every offline synthesis.
     */
    private String offlineVoiceType = null;                                                                             // 离线合成下的发声人选择

    /**
     * These feed doInit: when OfflineAuthLic, OfflineAuthLicPk and OfflineAuthSign are all
     * non-null it authorizes locally from them, otherwise it sends the secret id, key, token, lic
     * key and lic pk to online authorization.
     */
    private String OfflineAuthSecretId = null;                                                                          // 腾讯端离线tts的secretId，用以签名
    private String OfflineAuthSecretKey = null;                                                                         // 腾讯端离线tts的secretKey，用以签名
    private String OfflineAuthToken = null;                                                                             // 腾讯端离线tts的secretToken，用以签名,临时密钥需要加上token进行校验
    private String OfflineAuthLicKey = null;                                                                            // 腾讯端离线tts的licKey
    private String OfflineAuthLicPk = null;                                                                             // 腾讯端离线tts的licPk
    private String OfflineAuthLic = null;                                                                               // 腾讯端离线tts的lic
    private String OfflineAuthSign = null;                                                                              // 腾讯端特定lic的特定sign

    /**
     * Passed with the offline secrets to the online authorization call in doInit, which decides
     * what it changes.
     */
    private boolean refreshAuth = false;
    private String extraUserAgent = "";

    /**
     * True only when appId is non-null and secretId and secretKey are both non-null and non-empty;
     * token and all offline fields are not checked.
     */
    public boolean isValid() {
        return (appId != null && secretId != null && !secretId.isEmpty()
                && secretKey != null && !secretKey.isEmpty());
    }

    /**
     * Clamps into [0.5, 2.0]: 3.0 becomes 2.0, 0.2 becomes 0.5, 1.2 is kept.
     */
    public void setOfflineSpeed(float speed) {
        offlineSpeed = Math.min(2.0f, Math.max(speed, 0.5f));
    }

    /**
     * Clamps into 500–30000 ms: 100 gives 500, 45000 gives 30000.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = Math.min(30 * 1000, Math.max(connectTimeout, 500));
    }
    /**
     * Clamps into 2200–60000 ms, so 1000 becomes 2200 and 90000 becomes 60000.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = Math.min(60 * 1000, Math.max(readTimeout, 2200));
    }
    /**
     * Negative values become 0; there is no upper limit.
     */
    public void setCheckNetworkIntervalTime(int checkNetworkIntervalTime) {
        CheckNetworkIntervalTime = Math.max(checkNetworkIntervalTime, 0);
    }
    public Long getAppId() {
        return appId;
    }

    public int getCheckNetworkIntervalTime() {
        return CheckNetworkIntervalTime;
    }

    public String getCodec() {
        return codec;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Context getContext() {
        return mContext;
    }

    public String getExtraUserAgent() {
        return extraUserAgent;
    }

    public String getOfflineAuthLic() {
        return OfflineAuthLic;
    }

    public String getOfflineAuthLicKey() {
        return OfflineAuthLicKey;
    }

    public String getOfflineAuthLicPk() {
        return OfflineAuthLicPk;
    }

    public String getOfflineAuthSecretId() {
        return OfflineAuthSecretId;
    }

    public String getOfflineAuthSecretKey() {
        return OfflineAuthSecretKey;
    }

    public String getOfflineAuthSign() {
        return OfflineAuthSign;
    }

    public String getOfflineAuthToken() {
        return OfflineAuthToken;
    }

    public float getOfflineSpeed() {
        return offlineSpeed;
    }

    public String getOfflineVoiceType() {
        return offlineVoiceType;
    }

    public float getOfflineVolume() {
        return offlineVolume;
    }

    public int getPrimaryLanguage() {
        return primaryLanguage;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getRegion() {
        return region;
    }

    public String getResourceDir() {
        return resourceDir;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public float getSpeed() {
        return speed;
    }

    public String getToken() {
        return token;
    }

    public TtsMode getTtsmode() {
        return mTtsmode;
    }

    public int getVoiceType() {
        return voiceType;
    }

    public Float getVolume() {
        return volume;
    }

    public boolean isRefreshAuth() {
        return refreshAuth;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setExtraUserAgent(String extraUserAgent) {
        this.extraUserAgent = extraUserAgent;
    }

    public void setOfflineAuthLic(String offlineAuthLic) {
        OfflineAuthLic = offlineAuthLic;
    }

    public void setOfflineAuthLicKey(String offlineAuthLicKey) {
        OfflineAuthLicKey = offlineAuthLicKey;
    }

    public void setOfflineAuthLicPk(String offlineAuthLicPk) {
        OfflineAuthLicPk = offlineAuthLicPk;
    }

    public void setOfflineAuthSecretId(String offlineAuthSecretId) {
        OfflineAuthSecretId = offlineAuthSecretId;
    }

    public void setOfflineAuthSecretKey(String offlineAuthSecretKey) {
        OfflineAuthSecretKey = offlineAuthSecretKey;
    }

    public void setOfflineAuthSign(String offlineAuthSign) {
        OfflineAuthSign = offlineAuthSign;
    }

    public void setOfflineAuthToken(String offlineAuthToken) {
        OfflineAuthToken = offlineAuthToken;
    }

    public void setOfflineVoiceType(String offlineVoiceType) {
        this.offlineVoiceType = offlineVoiceType;
    }

    /**
     * Any value at or below zero becomes 0.1, e.g. 0 or -1 gives 0.1; positive values are kept
     * with no upper bound, unlike setOfflineSpeed.
     */
    public void setOfflineVolume(float volume) {
        offlineVolume = volume > 0 ? volume : 0.1f;
    }

    public void setPrimaryLanguage(int primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setRefreshAuth(boolean refresh) {
        this.refreshAuth = refresh;
    }

    public void setRegion(final String region) {
        this.region = region;
    }

    public void setResourceDir(String resourceDir) {
        this.resourceDir = resourceDir;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTtsmode(TtsMode mTtsmode) {
        this.mTtsmode = mTtsmode;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    /**
     * Accepts null, which getVolume then returns as is.
     */
    public void setVolume(Float volume) {
        this.volume = volume;
    }
}
