/*
 * Keeps one static IActivityCallback, set by a plugin, and forwards each lifecycle call from the
 * game's Activity to it. These calls do nothing while none is set, and a later setActivityCallback
 * replaces the earlier one. runOnMainThread runs a task at once on the main looper's thread and
 * otherwise posts it there. PluginHelper.post relies on it to deliver HTTP answers on the main
 * thread.
 */
package com.elravik.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread runner for the plugins, and the entry through which the game's Activity hands its
 * lifecycle to the plugin that registered for it.
 */
public class PluginWrapper {
    /**
     * This is a single slot shared by all plugins, so only the last one registered receives
     * lifecycle events.
     */
    private static IActivityCallback sActivityCallback = null;

    public static void runOnMainThread(Runnable task) {
        // On the main thread the task runs inline, before this call returns. From any other thread
        // it is queued and runs only when the main looper processes it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public static void setActivityCallback(IActivityCallback callback) {
        sActivityCallback = callback;
    }

    public static void onResume() {
        if (sActivityCallback != null) {
            sActivityCallback.onResume();
        }
    }

    public static void onPause() {
        if (sActivityCallback != null) {
            sActivityCallback.onPause();
        }
    }

    public static void onStop() {
        if (sActivityCallback != null) {
            sActivityCallback.onStop();
        }
    }

    public static void onRestart() {
        if (sActivityCallback != null) {
            sActivityCallback.onRestart();
        }
    }

    public static void onDestroy() {
        if (sActivityCallback != null) {
            sActivityCallback.onDestroy();
        }
    }

    public static void onNewIntent(Intent intent) {
        if (sActivityCallback != null) {
            sActivityCallback.onNewIntent(intent);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sActivityCallback != null) {
            sActivityCallback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
