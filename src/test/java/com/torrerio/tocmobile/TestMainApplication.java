package com.torrerio.tocmobile;

import com.facebook.soloader.SoLoader;

/**
 * The real MainApplication, with SoLoader in test mode: the JVM cannot load React Native's .so files.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
