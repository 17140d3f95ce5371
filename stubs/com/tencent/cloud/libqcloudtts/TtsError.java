// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts;

public class TtsError {
    private final TtsErrorCode errorCode;

    public TtsError(TtsErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode.getCode();
    }

    public String getMessage() {
        return errorCode.getMessage();
    }
}
