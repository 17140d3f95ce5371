// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts.engine;

public class TtsText {
    private final String text;
    private final String requestId;

    public TtsText(String text, String requestId) {
        this.text = text;
        this.requestId = requestId;
    }

    public String getText() {
        return text;
    }

    public String getRequestId() {
        return requestId;
    }
}
