/*
 * Manages three local tile servers for React Native, keeping each in a field so a repeated start
 * call reuses the existing instance and a stop call clears it. The cache and request servers get a
 * port plus the app's external 'Cache' folder path with a trailing slash; the earth server gets
 * only a port. Every method resolves true on success and false if construction, start or stop
 * throws, and none rejects.
 */
package com.torrerio.tocmobile.rnutils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.torrerio.tocmobile.tileserver.CacheServer;
import com.torrerio.tocmobile.tileserver.EarthRequestServer;
import com.torrerio.tocmobile.tileserver.RequestServer;
import com.tencent.mm.opensdk.utils.Log;

import java.io.File;

public class STileServer extends ReactContextBaseJavaModule{
    CacheServer cacheServer;
    RequestServer requestServer;
    EarthRequestServer earthRequestServer;
    /**
     * Static and set by each constructor; the start methods read the external files folder through
     * it.
     */
    private static ReactApplicationContext mContext;
    public STileServer(ReactApplicationContext reactContext) {
        mContext = reactContext;
    }
    @Override
    public String getName() {
        return TAG;
    }
    final static String TAG = "STileServer";

    @ReactMethod
    public void startCacheServer(int port,Promise promise){
      try{
        if(cacheServer == null){
          // getExternalFilesDir returns null when shared storage is unavailable; dir.getPath()
          // then throws and the promise resolves false.
          File dir = mContext.getExternalFilesDir("Cache");
          String thepath = dir.getPath() + "/";
          CacheServer server = new CacheServer(port,thepath);
          server.start();
          // Assigned only after start() returns, so a failed start leaves the field null and a
          // later call tries again.
          cacheServer = server;
        }
        promise.resolve(true);
      }catch(Exception e){
        promise.resolve(false);
      }

    }
    @ReactMethod
    public void startRequestServer(int port,Promise promise){
      try{
        if(requestServer == null){
          File dir = mContext.getExternalFilesDir("Cache");
          String thepath = dir.getPath() + "/";
          // The field is set only if the constructor returns, so a throwing constructor leaves it
          // null for a retry.
          requestServer = new RequestServer(port,thepath);
        }
        promise.resolve(true);
      }catch(Exception e){
        promise.resolve(false);
      }

    }
    @ReactMethod
    public void stopCacheServer(Promise promise){
      try{
        if(cacheServer != null){
          cacheServer.stop();
          // Cleared only after stop() returns; if stop throws, the field keeps the old server and
          // false is resolved.
          cacheServer= null;
        }
        promise.resolve(true);
      }catch(Exception e){
        promise.resolve(false);
      }

    }
    @ReactMethod
    public void stopRequestServer(Promise promise){
      try{
        if(requestServer != null){
          requestServer.stop();
          requestServer= null;
        }
        promise.resolve(true);
      }catch(Exception e){
        promise.resolve(false);
      }

    }

  @ReactMethod
  public void startRequestEarthServer(int port,Promise promise){
    try{
      if(earthRequestServer == null){
        // A later call with a different port keeps the existing server, because only a null field
        // creates a new one.
        earthRequestServer = new EarthRequestServer(port);
      }
      Log.d("localEarth","startRequestEarthServer");
      promise.resolve(true);
    }catch(Exception e){
      promise.resolve(false);
    }

  }
  @ReactMethod
  public void stopRequestEarthServer(Promise promise){
    try{
      if(earthRequestServer != null){
        earthRequestServer.stop();
        earthRequestServer= null;
      }
      promise.resolve(true);
    }catch(Exception e){
      promise.resolve(false);
    }

  }
}
