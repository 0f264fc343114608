package com.alnolia.installreferernotifier;

/**
 * The answer of InstallReferrerReceiver.onReferralCallback: the install referrer, or why there is
 * none.
 */
public interface ReferralCallBack {
    void onReferralReceived(String referrer, long clickTimestamp, long installTimestamp);

    void onReferralError(String error);
}
