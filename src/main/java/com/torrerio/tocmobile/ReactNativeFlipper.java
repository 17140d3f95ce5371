package com.torrerio.tocmobile;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper   {
    /**
     * Does nothing with either argument; calling it has no effect.
     */
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
