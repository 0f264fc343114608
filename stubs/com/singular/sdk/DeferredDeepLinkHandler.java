/* Stand-in for the Singular analytics SDK: receives a deferred deep link. */
package com.singular.sdk;

public interface DeferredDeepLinkHandler {
    void handleLink(String link);
}
