package app.viewmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.context.AppPreferences;
import testing.Await;

/** When the main screen asks the user for a store review. */
@RunWith(RobolectricTestRunner.class)
public class InAppReviewViewModelTest {
    private static final long DAY = 86400000L;

    @Test
    public void aNewUserIsAskedAfterTenEvents() throws Exception {
        AppPreferences.getInstance().put(8, "ApplicationSettings.updateInAppReviewEventCount");
        assertEquals(Boolean.FALSE, review());
        assertEquals(Boolean.TRUE, review());
    }

    @Test
    public void aReviewerIsAskedAgainAfterThirtyDaysButNotAfterTwo() throws Exception {
        AppPreferences.getInstance().put(System.currentTimeMillis() - 31 * DAY, "ApplicationSettings.lastInAppReviewDate");
        assertEquals(Boolean.TRUE, review());
        AppPreferences.getInstance().put(System.currentTimeMillis() - 2 * DAY, "ApplicationSettings.lastInAppReviewDate");
        assertEquals(Boolean.FALSE, review());
    }

    // each start of the main screen counts one event, then asks
    private static Boolean review() throws InterruptedException {
        InAppReviewViewModel viewModel = new InAppReviewViewModel();
        viewModel.start();
        viewModel.requestReview();
        Await.until("the review decision", () -> viewModel.getReviewEvent().getValue() != null);
        return viewModel.getReviewEvent().getValue();
    }
}
