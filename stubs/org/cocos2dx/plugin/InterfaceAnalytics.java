/* Stand-in for the game engine's plugin framework: the analytics plugin interface. */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceAnalytics {
    void setCaptureUncaughtException(boolean isEnabled);

    void setDebugMode(boolean isDebugMode);

    String getSDKVersion();

    String getPluginVersion();

    void startSession(String appKey);

    void stopSession();

    void setSessionContinueMillis(int millis);

    void logEvent(String eventId);

    void logEvent(String eventId, Hashtable<String, String> paramMap);

    void logError(String errorId, String message);

    void logTimedEventBegin(String eventId);

    void logTimedEventEnd(String eventId);
}
