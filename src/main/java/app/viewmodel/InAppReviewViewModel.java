/*
 * Decides on a worker thread whether to show an in-app review prompt and publishes the answer
 * through a Boolean LiveData. start must run first: it updates the start date, loads settings,
 * creates the LiveData, resets the request flag and calls countInAppReviewEvent. requestReview
 * submits the check at most once per start, and the check combines license state, the stored
 * review date and the stored event count.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call2.CallHandler;
import app.context.AppPreferences;
import app.context.PushManager;
import app.crash.SipSettingsHelper;
import app.license.LicenseManager;
import app.threads.AppThreads;
import app.contacthistory.ui.HistoryCache;

import java.util.Date;
import java.util.concurrent.Callable;

import pin.PinManager;

public final class InAppReviewViewModel extends ViewModel {
    MutableLiveData<Boolean> reviewPrompt;
    boolean requested;
    SipSettingsHelper settings;

    /**
     * Returns whole days between now and the stored review date, rounded down, e.g. a date 36
     * hours ago gives 1. With no stored date (-1) it compares now with now and returns 0; any
     * exception returns -1.
     */
    static long daysSinceStoredDate(InAppReviewViewModel vm) {
        long lastUseCount = -1L;

        try {
            vm.settings.getClass();
            Date currentDate;
            if (SipSettingsHelper.getLastInAppReviewDate() == -1L) {
                currentDate = new Date();
            } else {
                vm.settings.getClass();
                currentDate = new Date(SipSettingsHelper.getLastInAppReviewDate());
            }

            long lastUse = currentDate.getTime();
            long currentDate1 = (new Date()).getTime();
            lastUseCount = Math.abs(currentDate1 - lastUse) / 86400000;
        } catch (Exception e) {
        }

        return lastUseCount;
    }

    public void requestReview() {
        // Skipped while a call is active or while a set PIN is still locked; the flag is only
        // reset by start.
        if (!this.requested) {
            CallHandler.getInstance().getClass();
            if (!CallHandler.isInCall()
                    && (!PinManager.getInstance().isPinSet() || PinManager.getInstance().isUnlocked())) {
                this.requested = true;
                AppThreads.getInstance().submit(new InAppReviewViewModel.ReviewCheckTask());
            }
        }
    }

    public void start() {
        PushManager.updateStartDate();
        this.settings = AppPreferences.getInstance().getSettingsManager().getSipSettings();
        this.reviewPrompt = new MutableLiveData<>();
        this.requested = false;
        HistoryCache.countInAppReviewEvent();
    }

    public MutableLiveData<Boolean> getReviewEvent() {
        return this.reviewPrompt;
    }

    final class ReviewCheckTask implements Callable {

        @Override
        public Object call() throws Exception {
            InAppReviewViewModel.this.settings.getClass();
            boolean newUser = SipSettingsHelper.getLastInAppReviewDate() == -1L;
            boolean actionRequired = true;
            // freeUser stays 1 unless the license state equals 1.
            byte freeUser = 1;
            if (LicenseManager.getInstance().getLicenseState() == freeUser) {
                freeUser = 0;
            }

            // At 30 days or more actionRequired stays true. Example with no stored date (0 days):
            // 12 events show the prompt, while 3 events hide it for either freeUser value, since 0
            // is under 5.
            if (InAppReviewViewModel.daysSinceStoredDate(InAppReviewViewModel.this) < 30L) {
                boolean enoughEvents;
                if (newUser) {
                    InAppReviewViewModel.this.settings.getClass();
                    int eventCount = AppPreferences.getInstance().getInt(0, "ApplicationSettings.updateInAppReviewEventCount");
                    enoughEvents = false;
                    if (eventCount >= 10) {
                        enoughEvents = true;
                    }
                } else {
                    enoughEvents = false;
                }

                // A user with a stored date never has enough events, so freeUser 1 shows the
                // prompt from 5 days on while freeUser 0 hides it until 30 days.
                if (freeUser != 0 && !enoughEvents) {
                    if (InAppReviewViewModel.daysSinceStoredDate(InAppReviewViewModel.this) < 5L) {
                        actionRequired = false;
                    }
                } else {
                    actionRequired = enoughEvents;
                }
            }

            InAppReviewViewModel.this.reviewPrompt.postValue(actionRequired);
            return null;
        }
    }
}
