/*
 * Stand-in for the Play install referrer library. There is no Play Store here: a connection
 * answers SERVICE_UNAVAILABLE unless a test's own call to setReferrer has given a referrer and
 * its timestamps.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static ReferrerDetails sDetails;

    public static void setReferrer(String referrer, long clickTimestampSeconds, long installBeginTimestampSeconds) {
        sDetails = referrer == null ? null : new ReferrerDetails(referrer, clickTimestampSeconds, installBeginTimestampSeconds);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(sDetails == null ? InstallReferrerResponse.SERVICE_UNAVAILABLE : InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (sDetails == null) {
            throw new RemoteException("not connected");
        }
        return sDetails;
    }

    public void endConnection() {
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }
}
