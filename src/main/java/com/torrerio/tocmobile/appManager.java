/*
 * Keeps a process-wide stack of registered activities. AppExit finishes each one, empties the
 * stack and then kills the app's own process.
 */
package com.torrerio.tocmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.Stack;

/**
 * 应用管理类：记录打开的 Activity，退出应用时统一关闭
 */
public class appManager {
    /**
     * The stack is static, so it is shared by every instance, not just the one getAppManager hands
     * out.
     */
    private static final Stack<Activity> activityStack = new Stack<>();
    private static appManager instance;

    public static appManager getAppManager() {
        if (instance == null) {
            instance = new appManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 关闭所有 Activity 并结束进程
     */
    public void AppExit(Context context) {
        for (Activity activity : activityStack) {
            activity.finish();
        }
        activityStack.clear();
        // The kill comes last, after every activity has been told to finish. MainActivityTest
        // checks both effects.
        Process.killProcess(Process.myPid());
    }
}
