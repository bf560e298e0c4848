package com.garvirio.android.activity;

import android.app.Activity;

import org.acra.ACRA;
import org.acra.log.ACRALog;

import app.call2.ConferenceNumberFetcher;
import app.invite.MutualAuthManager;

public final class DeferredActionRunnable implements Runnable {
    public final int which;
    public final Object target;

    @Override
    public final void run() {
        switch (this.which) {
            case 0:
                CallProgressActivity.onDelayedUpdate((CallProgressActivity) target);
                return;
            case 1:
                ((ContactInfoActivity) target).adapter.notifyDataSetChanged();
                return;
            case 2:
                MessageInfoActivity.onDelayedUpdate((MessageInfoActivity) target);
                return;
            case 3:
                ConferenceNumberFetcher.startConference((ConferenceNumberFetcher) target);
                return;
            case 4:
                MutualAuthManager.onScheduledRun((MutualAuthManager) target);
                return;
            default:
                Activity activity = (Activity) this.target;
                activity.finish();
                if (ACRA.DEV_LOGGING) {
                    ACRALog log = ACRA.log;
                    activity.getClass().toString();
                    log.getClass();
                    return;
                }
                return;
        }
    }

    public DeferredActionRunnable(Object obj, int i) {
        this.which = i;
        this.target = obj;
    }
}
