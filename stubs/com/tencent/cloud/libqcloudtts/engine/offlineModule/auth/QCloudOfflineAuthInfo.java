// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

public class QCloudOfflineAuthInfo {
    private final AuthErrorCode error;

    public QCloudOfflineAuthInfo(AuthErrorCode error) {
        this.error = error;
    }

    public AuthErrorCode getError() {
        return error;
    }

    public String getExpireTime() {
        return "";
    }

    public String getDeviceId() {
        return "";
    }

    public String getResponse() {
        return "";
    }

    public String getVoiceAuthList() {
        return "";
    }
}
