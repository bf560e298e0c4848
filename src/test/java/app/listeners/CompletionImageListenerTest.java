package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The numeric drawable id in the code resolves in the resource apk that the build makes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompletionImageListenerTest {

    @Test
    public void showsThePlayIconWhenPlaybackEnds() {
        Context context = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(context);
        new CompletionImageListener(view).onCompletion(null);
        assertNotNull(view.getDrawable());
        assertEquals("ic_media_play", context.getResources().getResourceEntryName(2131231523));
    }
}
