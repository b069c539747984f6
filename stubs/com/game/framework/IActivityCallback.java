/*
 * Stand-in for the game's plug-in framework: com.game.framework.IActivityCallback, through which
 * a plug-in follows the game activity's lifecycle (PluginWrapper forwards it).
 */
package com.game.framework;

import android.content.Intent;

public interface IActivityCallback {
    void onStop();

    void onResume();

    void onRestart();

    void onPause();

    void onNewIntent(Intent intent);

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
