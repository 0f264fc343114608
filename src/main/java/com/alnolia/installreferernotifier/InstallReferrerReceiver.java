/*
 * Reads the Play install referrer once per call. Each call builds its own client on
 * PluginWrapper's context and connects it. When setup finishes, the referrer string and its click
 * and install timestamps (in seconds) go to the ReferralCallBack, or else an error text does. The
 * connection is closed after whichever answer is given.
 */
package com.alnolia.installreferernotifier;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * Asks the Play install referrer service once, and ends the connection after its answer.
 */
public class InstallReferrerReceiver {

    public void onReferralCallback(final ReferralCallBack callBack) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(PluginWrapper.getContext()).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        ReferrerDetails details = client.getInstallReferrer();
                        callBack.onReferralReceived(details.getInstallReferrer(), details.getReferrerClickTimestampSeconds(), details.getInstallBeginTimestampSeconds());
                    } else {
                        // Any code other than OK is reported as text, for example "install
                        // referrer response " followed by the code.
                        callBack.onReferralError("install referrer response " + responseCode);
                    }
                } catch (RemoteException e) {
                    callBack.onReferralError(e.getMessage());
                } finally {
                    // Runs after success, a non-OK code or a RemoteException alike, so the
                    // connection never stays open after the answer.
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // The setup answer has been given already; there is nothing left to ask.
            }
        });
    }
}
