package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.beta.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.context.AppPreferences;
import app.core.ActionType;
import testing.AppSetup;
import testing.NewProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    @Before
    public void setUp() {
        AppSetup.finishSetup();
    }

    private static Intent next(MainActivity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void showsFourTabsOpensTheAskedOneAndTheMenuOpensTheScreens() {
        Intent intent = new Intent().putExtra("TAB_INDEX", 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(tabs.getTabAt(i).getIcon().getIntrinsicWidth() > 0);
            assertFalse(tabs.getTabAt(i).getText().toString().isEmpty());
        }
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());

        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, AppPreferences.getInstance().getInt(-1, "Settings.mainActivityTab"));
        shadowOf(activity).clickMenuItem(R.id.main_menu_settings);
        assertEquals(ReadOnlyPreferencesActivity.class.getName(), next(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.main_menu_license);
        assertEquals(LicenseStatusActivity.class.getName(), next(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.main_menu_invite);
        Intent invite = next(activity);
        assertEquals(ContactSelectorActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(ActionType.INVITE, invite.getSerializableExtra("actionType"));
        shadowOf(activity).clickMenuItem(R.id.main_menu_media);
        assertEquals(MediaListActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void withoutMessagingThereAreThreeTabs() {
        AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.messagingEnabled");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void turningMessagingOffRemovesTheMessagesPageOnReturn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.messagingEnabled");
        main.pause().resume();
        ViewPager2 pager = main.get().findViewById(R.id.pager);
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void withoutAPinTheUserIsAskedToSetOneUntilHeDeclinesForGood() {
        AppPreferences.getInstance().put(Boolean.TRUE, "ApplicationSettings.isAttachmentEnabled");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pinSuggestion().findViewById(R.id.alert_confirm_btn).performClick();
        Intent pin = next(activity);
        assertEquals(InsertNewPinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(1, pin.getIntExtra("actionType", 0));

        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog again = pinSuggestion();
        ((CheckBox) again.findViewById(R.id.alert_checkbox)).setChecked(true);
        again.findViewById(R.id.alert_abort_btn).performClick();
        assertFalse(again.isShowing());

        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(pinSuggestion());
    }

    private static Dialog pinSuggestion() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView title = shown.findViewById(R.id.alert_title);
            if (title != null && title.getText().toString().equals(
                    shown.getContext().getString(R.string.ENABLE_PIN_SUGGESTION_DIALOG_TITLE))) {
                return shown;
            }
        }
        return null;
    }
}
