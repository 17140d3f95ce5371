// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts.engine;

import com.tencent.cloud.libqcloudtts.TtsError;

import java.nio.ByteBuffer;

public interface TaskResultListener {
    void onResult(ByteBuffer data, TtsText text, int mode, String resultCode, TtsError error);
}
