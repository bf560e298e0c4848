package app.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.core.ActionType2;
import com.garvirio.android.activity.MapActivity;
import com.garvirio.android.activity.MediaListActivity;
import com.garvirio.android.activity.SlideViewActivity;
import com.garvirio.beta.R;
import crypto.KeyPair2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import testing.Singletons;
import testing.TestAccount;
import servers.MessageServer;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPeer;

/**
 * A contact's shared files in the media grid: thumbnails of images, a location opening the map at its point.
 * The map screen itself stops here: LocationViewModel starts Mapbox, whose native library a JVM can't load.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MediaListTest {
    private WebServer server;
    private MessageServer files;
    private TestPeer bob;
    private KeyPair2 alice;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        files = new MessageServer(server);
        bob = new TestPeer("1002", new KeyServer(server));
        TestAccount.signIn("1001", server);
        alice = TestAccount.installOwnKeyPair();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Singletons.reset();
    }

    @Test
    public void aReceivedImageShowsAsAThumbnailInTheContactsMedia() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        receive("photo.png", "image/png", png.toByteArray());

        MediaListActivity media = Robolectric.buildActivity(MediaListActivity.class,
                new Intent().putExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA", "1002")).setup().get();
        RecyclerView grid = media.findViewById(R.id.media_list_recycle_view);
        for (long end = System.currentTimeMillis() + 10000; !showsThumbnail(grid); ) {
            assertTrue("no 96x96 thumbnail within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aReceivedLocationOpensTheMapAtItsPoint() throws Exception {
        receive("map", "map", "{\"latitude\":\"45.4642\",\"longitude\":\"9.19\"}".getBytes(StandardCharsets.UTF_8));

        MediaListActivity media = Robolectric.buildActivity(MediaListActivity.class,
                new Intent().putExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA", "1002")).setup().get();
        RecyclerView grid = media.findViewById(R.id.media_list_recycle_view);
        for (long end = System.currentTimeMillis() + 10000; grid.getChildCount() == 0; ) {
            assertTrue("the location is not listed within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        grid.getChildAt(0).findViewById(R.id.media_item_imgv).performClick();

        Intent map = shadowOf(media).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(ActionType2.DIPLAY_LOCATION, map.getSerializableExtra("actionType"));
        assertEquals("45.4642", map.getStringExtra("latitude"));
        assertEquals("9.19", map.getStringExtra("longitude"));
    }

    @Test
    public void aTappedImageOpensInTheSlideshow() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        receive("photo.png", "image/png", png.toByteArray());
        MediaListActivity media = Robolectric.buildActivity(MediaListActivity.class,
                new Intent().putExtra("CONTACT_PHONE_NUMBER_INTENT_EXTRA", "1002")).setup().get();
        RecyclerView grid = media.findViewById(R.id.media_list_recycle_view);
        for (long end = System.currentTimeMillis() + 10000; grid.getChildCount() == 0
                || !grid.getChildAt(0).findViewById(R.id.media_item_imgv).hasOnClickListeners(); ) {
            assertTrue("the image's thumbnail is not shown within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        grid.getChildAt(0).findViewById(R.id.media_item_imgv).performClick();

        Intent open = shadowOf(media).getNextStartedActivity();
        assertEquals(SlideViewActivity.class.getName(), open.getComponent().getClassName());
        SlideViewActivity slides = Robolectric.buildActivity(SlideViewActivity.class, open).setup().get();
        ViewPager2 pager = slides.findViewById(R.id.media_view_pager);
        for (long end = System.currentTimeMillis() + 10000; pager.getAdapter().getItemCount() == 0; ) {
            assertTrue("no slide within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    private static boolean showsThumbnail(RecyclerView grid) {
        if (grid.getChildCount() == 0) {
            return false;
        }
        ImageView cell = grid.getChildAt(0).findViewById(R.id.media_item_imgv);
        if (!(cell.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        return shown.getWidth() == 96 && shown.getHeight() == 96;
    }

    private void receive(String name, String mimeType, byte[] content) throws Exception {
        bob.sendFile(files, alice, name, mimeType, content);
    }
}
