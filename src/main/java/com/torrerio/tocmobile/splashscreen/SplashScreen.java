/*
 * Shows a non-cancelable dialog over an activity that plays the raw splash video. show and hide
 * each post their work to the UI thread and share the static mSplashDialog. hide dismisses the
 * dialog only if it is showing, then drops the reference.
 */
package com.torrerio.tocmobile.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import com.torrerio.tocmobile.CustomVideoView;
import com.torrerio.tocmobile.R;

/**
 * 启动页：在 Activity 之上显示一个播放 raw/splash 视频的对话框
 */
public class SplashScreen {
    private static Dialog mSplashDialog;

    public static void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no dialog, and mSplashDialog keeps whatever value it
                // had before.
                if (activity.isFinishing()) {
                    return;
                }
                mSplashDialog = new Dialog(activity, R.style.SplashScreen_SplashTheme);
                mSplashDialog.setContentView(R.layout.launch_screen);
                mSplashDialog.setCancelable(false);
                CustomVideoView videoView = mSplashDialog.findViewById(R.id.video_view);
                // The video is addressed by an android.resource URI made from the package name and
                // the resource id. MainActivityTest checks that the URI ends with "/" +
                // R.raw.splash.
                videoView.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.splash));
                videoView.start();
                mSplashDialog.show();
            }
        });
    }

    public static void hide(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSplashDialog != null && mSplashDialog.isShowing()) {
                    mSplashDialog.dismiss();
                }
                // The reference is cleared even when nothing was showing, so a second hide does
                // nothing.
                mSplashDialog = null;
            }
        });
    }
}
