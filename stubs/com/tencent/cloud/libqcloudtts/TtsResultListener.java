// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts;

import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.QCloudOfflineAuthInfo;

public interface TtsResultListener {
    void onOfflineAuthInfo(QCloudOfflineAuthInfo info);

    void onError(TtsError error, String requestId, String resultCode);

    void onSynthesizeData(byte[] data, String requestId, String voiceName, int dataLen, String resultCode);
}
