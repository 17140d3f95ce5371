// Stand-in for Tencent's native offline speech engine, which can't be had here: a plain engine
// that lets QCloudOfflineEngine run. It "speaks" silence, 0.1 s for each byte of the text.
package com.tencent.cloud.libqcloudtts.engine.offlineModule;

public class QCloudOflineTtsNative {
    private static final int SAMPLES_PER_BYTE = 1600;
    private static int pending;

    public static int init(byte[] resourceDir) {
        return new java.io.File(new String(resourceDir)).isDirectory() ? 0 : -1;
    }

    public static void destroy() {
        pending = 0;
    }

    public static void setVoiceName(String voiceName) {
    }

    public static void setSpeed(float speed) {
    }

    public static void setVolume(float volume) {
    }

    public static int prepare(byte[] text) {
        pending = text.length * SAMPLES_PER_BYTE;
        return 0;
    }

    /**
     * Writes up to maxLen samples into buffer and their count into realLen[0]; returns 1 while
     * more samples remain, 0 when done.
     */
    public static int synthesize(short[] buffer, int maxLen, int[] realLen, int mode) {
        realLen[0] = Math.min(pending, maxLen);
        java.util.Arrays.fill(buffer, 0, realLen[0], (short) 0);
        pending -= realLen[0];
        return pending > 0 ? 1 : 0;
    }

    public static void reset() {
        pending = 0;
    }
}
