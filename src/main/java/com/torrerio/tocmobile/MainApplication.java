/*
 * Hosts React Native for the app. The host serves the core package and MyReactpackge, loads the JS
 * entry module "index" and has developer support switched off. onCreate first initialises
 * SoLoader, then installs any downloaded local earth through AppUtils, and finally starts Flipper
 * with the host's instance manager.
 */
package com.torrerio.tocmobile;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.torrerio.tocmobile.rnutils.AppUtils;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // JsSide takes the native modules for the tests from the MyReactpackge in this list.
            return Arrays.asList(new MainReactPackage(), new MyReactpackge());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before anything that loads native libraries. TestMainApplication puts
        // SoLoader in test mode before it gets here.
        SoLoader.init(this, false);
        // 应用启动时安装已下载的本地地球
        AppUtils.initLocalEarth(this);
        // Calling getReactInstanceManager here creates the host's instance manager if it does not
        // exist yet.
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }
}
