/*
 * Gives React Native the navigation bar's presence and height as module constants, plus a promise
 * method for presence. getConstants fills full display metrics by calling Display.getRealMetrics
 * through reflection and stores both values in a static map shared by all instances. If the
 * reflective call fails, it schedules a retry after 5 seconds that rewrites the same map entries.
 * hasNavigationBar compares the real display height with the bottom of the current activity's
 * visible frame, and getNavigationBarHeight converts the system dimension from pixels to dp.
 */
package com.torrerio.tocmobile.rnutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ScreenUtils extends ReactContextBaseJavaModule {
  private static ReactApplicationContext mContext;
  /**
   * Static and returned by reference, so the delayed retry writes into the same map object that
   * getConstants handed out.
   */
  private static Map<String, Object> constants = new HashMap<>();

  public ScreenUtils(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
  }

  @Override
  public Map<String, Object> getConstants() {
    // getRealMetrics fills this copy in place, replacing its window size with the full display
    // size; the resources' own metrics stay as they are.
    final DisplayMetrics metrics = new DisplayMetrics();
    metrics.setTo(getReactApplicationContext().getResources().getDisplayMetrics());
    Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    // 获得屏幕物理宽、高
    try {
      Class display = Class.forName("android.view.Display");
      Method method = display.getMethod("getRealMetrics", DisplayMetrics.class);
      method.invoke(d, metrics);
    } catch (final Exception e) {
      Log.d("xnj", "获取虚拟键高度失败： " + e);
      // new Handler() binds to the calling thread's Looper and throws if that thread has none.
      Handler handler = new Handler();
      //延时5秒后重试
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
          try {
            Class display = Class.forName("android.view.Display");
            Method method = display.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(d, metrics);
          } catch (Exception e1) {
            Log.d("xnj", "获取虚拟键高度失败2： " + e1);
          }
          // Recomputed from the retried metrics; these values only reach code that reads the map
          // again after the retry has run.
          constants.put("HAS_NAVIGATION_BAR", hasNavigationBar());
          constants.put("NAVIGATION_BAR_HEIGHT", getNavigationBarHeight(metrics));
        }
      }, 5000);
    }
    constants.put("HAS_NAVIGATION_BAR", hasNavigationBar());
    constants.put("NAVIGATION_BAR_HEIGHT", getNavigationBarHeight(metrics));
    Log.d("xnj", "获取虚拟键高度： " + getNavigationBarHeight(metrics));
    return constants;
  }

  @Override
  public String getName() {
    return "ScreenUtils";
  }

  /**
   * Resolves false if anything throws, matching the false that hasNavigationBar itself returns on
   * errors.
   */
  @ReactMethod
  public void hasNavigationBar(Promise promise) {
    try {
      promise.resolve(hasNavigationBar());
    } catch (Exception e) {
      promise.resolve(false);
    }
  }


  /**
   * 检查是否存在虚拟按键栏
   */
  public boolean hasNavigationBar() {
    boolean hasNavigationBar = false;
    try {
      Rect rect = new Rect();
      DisplayMetrics dm = new DisplayMetrics();
      getCurrentActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
      getCurrentActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

      // The visible frame ends at rect.top + rect.height(); a shortfall against the real height
      // counts as a bar. Example: real height 2340 with a frame from 0 to 2214 gives true. With no
      // current activity the call throws, and the result stays false.
      if (dm.heightPixels != rect.top + rect.height()) {
        hasNavigationBar = true;
      }
    } catch (Exception e) {
    }
    return hasNavigationBar;
  }

  /**
   * 获取虚拟键高度
   */
  public float getNavigationBarHeight(DisplayMetrics displayMetrics) {
    float navigation_bar_height = 0;
    try {
      Resources resources = mContext.getResources();
      Context context = getReactApplicationContext();
      int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
      // A resourceId of 0 means the platform has no such dimension, and 0 is returned.
      if (resourceId > 0) {
        // Pixels divided by density gives dp: 126 px at density 3.0 is 42. The density comes from
        // the metrics that getRealMetrics filled.
        return context.getResources().getDimensionPixelSize(resourceId) / displayMetrics.density;
      }
    } catch (Exception e) {
    }
    return navigation_bar_height;
  }
}
