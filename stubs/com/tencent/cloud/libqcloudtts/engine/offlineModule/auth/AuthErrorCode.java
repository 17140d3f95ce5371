// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

public enum AuthErrorCode {
    OFFLINE_AUTH_SUCCESS(0, "success"),
    OFFLINE_AUTH_REFUSED(-1, "licence refused: no licence server is reachable from this build");

    private final int code;
    private final String message;

    AuthErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
