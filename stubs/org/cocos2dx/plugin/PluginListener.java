/* Stand-in for the game engine's plugin framework: the activity events a plugin listens to. */
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
