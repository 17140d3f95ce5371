/*
 * Gives the offline synthesizer its resource folder under the app's files directory and creates
 * the folder on demand. getVoiceList reuses that path and lists the entries of its voices
 * subfolder, sorted.
 */
package com.torrerio.tocmobile.tts;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 离线语音合成的资源目录：{files}/wxofflinevoice/synthesizer，音色放在其下的 voices 目录
 */
public class OfflineResourceManager {

    /**
     * 返回交给离线引擎的资源目录，不存在时创建
     */
    public static String initOfflineResource(Context context) {
        File dir = new File(context.getFilesDir(), "wxofflinevoice/synthesizer");
        // The result of mkdirs is ignored, and the path is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 返回 voices 目录下的音色名称
     */
    public static ArrayList<String> getVoiceList(Context context) {
        ArrayList<String> voiceList = new ArrayList<>();
        String[] names = new File(initOfflineResource(context), "voices").list();
        // File.list returns null when voices is missing or is not a directory, which yields an
        // empty list.
        if (names != null) {
            // This is String natural order, so names compare by character code and uppercase sorts
            // before lowercase.
            Arrays.sort(names);
            voiceList.addAll(Arrays.asList(names));
        }
        return voiceList;
    }
}
