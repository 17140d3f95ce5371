// Stand-in for Tencent's offline TTS SDK (served by no registry): only the members this project calls.
package com.tencent.cloud.libqcloudtts;

public enum TtsMode {
    ONLINE,
    OFFLINE
}
