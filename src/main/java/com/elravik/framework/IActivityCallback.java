package com.elravik.framework;

import android.content.Intent;

/**
 * Lifecycle events of the game's Activity, handed on to a plugin through PluginWrapper.
 */
public interface IActivityCallback {
    /**
     * Only the last callback set in PluginWrapper receives these.
     */
    void onStop();

    void onResume();

    void onRestart();

    void onPause();

    void onNewIntent(Intent intent);

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
