package com.torrerio.tocmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.torrerio.tocmobile.Sensor.SLocation;
import com.torrerio.tocmobile.rnutils.AppUtils;
import com.torrerio.tocmobile.splashscreen.SplashScreen;

/**
 * 主Activity类，使用react来进行渲染
 */
public class MainActivity extends ReactActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static Activity mainActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved state, so nothing is restored when the activity is
        // recreated.
        super.onCreate(null);
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The static reference is reassigned on each delegate creation; the delayed hide acts on
        // whichever instance it holds after 5000 ms, whether or not the JavaScript side has
        // loaded.
        mainActivity = this;
        SplashScreen.show(this);  // 显示屏幕
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashScreen.hide(mainActivity);
            }
        }, 5000);
        //将当前activity添加到应用管理类中
        appManager.getAppManager().addActivity(this);
        return new DefaultReactActivityDelegate(
                this,
                /**
                 * Returns the name of the main component registered from JavaScript. This is used to schedule
                 * rendering of the component.
                 */
                getMainComponentName(),
                DefaultNewArchitectureEntryPoint.getFabricEnabled(), DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled());
    }
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Only this persistable-state variant locks portrait and creates the first wake lock.
        super.onCreate(null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 锁屏
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            this.mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"WakeLock");
        }
    }
    private boolean iswakeLock;
    private PowerManager.WakeLock mWakeLock;
    {
        // Only this initializer assigns the flag, so onResume always acquires the lock.
        iswakeLock = true;
    }
    // 解锁锁屏
    @Override
    protected void onResume() {
        try {
            // 先释放上一次持有的锁，避免重复申请造成泄漏
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Keeps the screen bright while held; ON_AFTER_RELEASE lets it stay on briefly after
            // release.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DPA");
            if (iswakeLock)
                mWakeLock.acquire();
            super.onResume();
        } catch (Exception e) {
            Log.d("onResume", e + "");
            // The base onResume still runs if wake-lock setup throws.
            super.onResume();
        }
    }
    // The lock is held only while resumed; onResume takes a new one.
    @Override
    protected void onPause() {
        super.onPause();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    public void onBackPressed() {
        // Replaces ReactActivity's back handling: the press never reaches JavaScript and the task
        // moves to the background instead of finishing.
        moveTaskToBack(false);
    }
    // 响应授权申请结果
    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first grant result decides whether GPS is opened.
            case 2:
                if (grantResults != null && grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //调用系打开gps方法
                    SLocation.openLocalGPS();
                }
                break;
            default:
        }
    }
    // 当用户使用文件管理器页面申请的时候，返回应用的时候，通知一下是否获取到写入权限。
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppUtils.REQUEST_CODE) {
            // Below Android 11 no result is reported back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppUtils.onPermissionResult(Environment.isExternalStorageManager());
            }
        }
    }
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */

    @Override
    protected String getMainComponentName() {
        // Must match the name registered with AppRegistry on the JavaScript side.
        return "SuperMap3DToCMobile";
    }
}
