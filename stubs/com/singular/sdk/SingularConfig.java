/* Stand-in for the Singular analytics SDK: the settings that Singular.init reads. */
package com.singular.sdk;

/**
 * Keeps only the four settings that the stub Singular.init reads.
 */
public class SingularConfig {
    final String apiKey;
    final String secret;
    boolean loggingEnabled;
    DeferredDeepLinkHandler ddlHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }

    public SingularConfig withDDLHandler(DeferredDeepLinkHandler handler) {
        ddlHandler = handler;
        return this;
    }
}
