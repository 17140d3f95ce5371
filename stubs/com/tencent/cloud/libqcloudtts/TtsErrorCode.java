// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts;

public enum TtsErrorCode {
    TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE(-109, "offline engine licence check failed"),
    TTS_ERROR_CODE_OFFLINE_INIT_FAILURE(-110, "offline engine init failed"),
    TTS_ERROR_CODE_OFFLINE_VOICE_AUTH_FAILURE(-111, "voice licence check failed"),
    TTS_ERROR_CODE_OFFLINE_TEXT_TOO_LONG(-112, "text longer than 1024 characters"),
    TTS_ERROR_CODE_OFFLINE_FAILURE(-113, "offline synthesis failed");

    private final int code;
    private final String message;

    TtsErrorCode(int code, String message) {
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
