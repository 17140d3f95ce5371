package com.torrerio.tocmobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.torrerio.tocmobile.Sensor.SLocation;
import com.torrerio.tocmobile.Sensor.SSensor;
import com.torrerio.tocmobile.maping.SMap;
import com.torrerio.tocmobile.rnutils.AppUtils;
import com.torrerio.tocmobile.rnutils.FileTools;
import com.torrerio.tocmobile.rnutils.STileServer;
import com.torrerio.tocmobile.rnutils.ScreenUtils;
import com.torrerio.tocmobile.rnutils.SecretTools;
import com.torrerio.tocmobile.tts.SAudioSynthesizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyReactpackge implements ReactPackage {
    /**
     * Builds a new instance of each native module per call, all bound to the given context.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        List<NativeModule> modules = new ArrayList<>();  // 声明原生类集合
        modules.add(new SSensor(reactApplicationContext));  // 添加传感器原生类

        modules.add(new SLocation(reactApplicationContext));   //位置类使用
        modules.add(new SMap(reactApplicationContext));      // 地图类
        modules.add(new ScreenUtils(reactApplicationContext)); // 屏幕工具类
        modules.add(new SAudioSynthesizer(reactApplicationContext));   // tts合成类
        modules.add(new AppUtils(reactApplicationContext)); // 系统应用类
        modules.add(new FileTools(reactApplicationContext));          // 文件管理类
        modules.add(new SecretTools(reactApplicationContext));     // 加解密管理类
        // Tile server module, exposed to JavaScript like the others above.
        modules.add(new STileServer(reactApplicationContext));
        return modules;  // 最后返回原生类集合类
    }
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // No native view managers are provided, so JavaScript can use none from this package.
        return Collections.emptyList();
    }
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }
}
