/* Stand-in for the game engine's plugin framework: the share plugin interface. */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceShare {
    void configDeveloperInfo(Hashtable<String, String> devInfo);

    void share(Hashtable<String, String> info);

    void setDebugMode(boolean isDebugMode);

    String getPluginVersion();

    String getSDKVersion();
}
