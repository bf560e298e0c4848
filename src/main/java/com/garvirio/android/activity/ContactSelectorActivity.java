/*
 * Shows a two-page pager, with the dial pad at position 0 and the contact picker at position 1,
 * and acts on the number that a page hands back through onResult. onCreate reads the requested
 * action from the launching intent, either as a serialized ActionType or as a shortcut string, and
 * stores it in selectedAction. The adapter then passes that action to each page as it is created.
 * onResult dispatches on the action type and finishes the activity in every branch except INVITE.
 * onResume closes call-bound actions once the call manager leaves the listed states.
 */
package com.garvirio.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.Objects;

import app.call2.CallHandler;
import app.call2.CallInfo;
import app.context.PushManager;
import app.contacts.ContactInfo;
import app.contacts.ContactsProvider;
import app.contactpicker.ContactPickerFragment;
import app.contactpicker.DialPadFragment;
import app.contactpicker.HistoryKind;
import app.core.ActionType;
import app.core.CallOptions;
import app.core.ThemeUtils;
import app.dialog.NotificationHelper;
import app.invite.InviteSender;
import app.listeners.ResultCallback;
import phone.PhoneNumberFormatter;

/**
 * Activity for selecting a contact to add to a call or for sending a new
 * message.
 */
public class ContactSelectorActivity
    extends BaseFragmentActivity
    implements ViewPager.OnPageChangeListener, ResultCallback {

    public static final int NOT_SET = 0;

    /** Tracks whether this activity was opened from a shortcut to pass values to its Fragments. */
    private static boolean openedFromShortcut = false;

    /** Which action should follow a contact select? */
    private ActionType selectedAction;

    /** ContactPagerAdapter to access the ContactPickerFragment. */
    private final class ContactPagerAdapter extends FragmentStateAdapter {
        ContactPagerAdapter(FragmentActivity fa){
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 1 gets a contact picker whose arguments carry the action under "actionType"
            // and, only for shortcut launches, "fromShortcut" set to true; positions 0 and any
            // other index fall back to a dial pad.
            Fragment fragment;

            switch(position){
                case 0:
                    fragment = DialPadFragment.newInstance(selectedAction);
                    break;
                case 1:
                    Bundle args = new Bundle();
                    args.putSerializable("actionType", selectedAction);
                    if (ContactSelectorActivity.openedFromShortcut) {
                        args.putBoolean("fromShortcut", true);
                    }
                    fragment = new ContactPickerFragment();
                    fragment.setArguments(args);
                    break;
                default:
                    fragment = DialPadFragment.newInstance(selectedAction);
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
           // The tab setup in onCreate indexes a two-element colour array by tab position, so
           // raising this count also needs that array extended or tabColors[i] overflows.
           return 2;
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Mirrors the selected page onto the framework action bar's navigation item, and only when
     * getActionBar returns one.
     */
    @Override
    public void onPageSelected(int pos) {
        if (getActionBar() != null) {
            getActionBar().setSelectedNavigationItem(pos);
        }
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return true;
    }

    @Override
    public void finish() {
        // Every exit path, including the onResult branches, the home button and onResume, passes
        // through here, so the shared call type is set to 1 before closing.
        CallInfo.getInstance().setCallType(1);
        super.finish();
    }

    @Override
    public void onResult(String result, ActionType type, CallOptions options) {
        switch(type){
            case INVITE:
                // Sends to the normalized number and leaves this screen open.
                new InviteSender(this).send(PhoneNumberFormatter.normalize(result));
                break;
            case COMPOSE_NEW_MESSAGE:
                // On a match, the label and type come from the contact, and a flagged contact also
                // swaps result for its stored phone number. With no match, the raw input becomes
                // the label and the type is 7.
                ContactInfo contact = ContactsProvider.findContact(result);
                String label;
                int type2;
                if (contact != null) {
                    label = contact.getDisplayName();
                    type2 = contact.getType();
                    if (contact.isFlagged()) {
                        result = contact.getPhoneNumber();
                    }
                } else { // no matching contact
                    type2 = 7;
                    label = result;
                }
                // Opens message history with the keyboard shown, then finishes so that back from
                // history skips this screen.
                Intent intent =
                    new Intent(this, ContactHistoryActivity.class);
                intent.putExtra("PHONE_NUMBER", result);
                intent.putExtra("CONTACT_NAME", label);
                intent.putExtra("CONTACT_TYPE", type2);
                intent.putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
                intent.putExtra("SHOW_KEYBOARD", true);
                startActivity(intent);
                finish();
                break;
            case MAKE_CALL:
                // Without call permission the screen closes and no call is placed.
                if (!ensureCallPermissions()) {
                    finish();
                    break;
                }
                CallHandler.getInstance()
                    .callPhoneNumber(PhoneNumberFormatter.normalize(result),
                                    this,
                                    ActionType.MAKE_CALL,
                                    options);
                finish();
                break;
            case ADD_PARTICIPANT:
                // Participant invites and transfers receive result as given, without the
                // normalization used for invites and calls.
                CallHandler.getInstance().inviteParticipant(result);
                finish();
                break;
            case TRANSFER_CALL:
                CallHandler.getInstance().transferCall(result);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child activity returning result code 1 also closes this screen; requestCode is not
        // checked.
        if (resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (selectedAction != null && selectedAction == ActionType.INVITE) {
            NotificationHelper.getInstance().showToastFromRes(R.string.QTN_VIRAL_DISTRIB_CANCEL);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any layout is inflated if the base class has already started finishing.
        if (isFinishing()) {
            return;
        }
        if (ThemeUtils.isModernTheme()) {
            setContentView(R.layout.main_modern);
        } else {
            setContentView(R.layout.main_original);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // An explicit actionType extra takes priority. Without it the shortcut string must be
        // present, or requireNonNull throws. For example, "compose_new_message" maps to
        // COMPOSE_NEW_MESSAGE and any other value maps to MAKE_CALL.
        if (intent.hasExtra("actionType")) {
            selectedAction = (ActionType)intent.getSerializableExtra("actionType");
        } else {
            // Check if we got here from a shortcut.
            String actionType = intent.getStringExtra("actionType_shortcut");
            Objects.requireNonNull(actionType);
            if (actionType.equals("compose_new_message")) {
                selectedAction = ActionType.COMPOSE_NEW_MESSAGE;
            } else {
                selectedAction = ActionType.MAKE_CALL;
            }
            openedFromShortcut = true;
        }

        ViewPager2 vPager = findViewById(R.id.pager);

        // A layout without a pager ends setup here, leaving tabs, title, start page and transition
        // unset.
        if(vPager == null){
            return;
        }

        vPager.setAdapter(new ContactPagerAdapter(this));

        TabLayout tabLayout = findViewById(R.id.tab_layout);

        // The configure callback is empty; icons and labels are applied afterwards by the loop
        // below.
        new TabLayoutMediator(tabLayout, vPager, true, (tab, position) -> { }).attach();

        TabLayout tabs = findViewById(R.id.tab_layout);
        // Index 0 is the dial pad and index 1 the contacts page, matching createFragment; each
        // resolved attribute value is used as an icon resource.
        int[] tabColors = new int[]{
            ThemeUtils.resolveAttribute(getApplicationContext(), R.attr.tab_dialpad), // first tab
            ThemeUtils.resolveAttribute(getApplicationContext(), R.attr.tab_contact)  // second tab
        };
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                tab.setIcon(tabColors[i]);
                tab.setText(i == 0 ? R.string.TAB_CALLS : R.string.TAB_CONTACTS);
            }
        }

        ActionBar ab = getSupportActionBar();
        // Title, up navigation and start page are applied only when both an action bar and an
        // action are present.
        if (ab != null && selectedAction != null) {
            switch (selectedAction) {
                case INVITE:
                    ab.setTitle(R.string.QTN_MAINMENU_ITEM_INVITE);
                    break;
                case COMPOSE_NEW_MESSAGE:
                    ab.setTitle(R.string.DROID_NEW_MESSAGE_TOAST);
                    break;
                case ADD_PARTICIPANT:
                    ab.setTitle(R.string.QTN_CALLMENU_ITEM_ADD_PART);
                    break;
                case TRANSFER_CALL:
                    ab.setTitle(R.string.QTN_CALLMENU_ITEM_TRANSFER);
                    break;
                case SEND_DTMF:
                case MAKE_CALL:
                default:
                    // keep the default title.
                    break;
            }
            // Every action except MAKE_CALL shows the up arrow, whose press onOptionsItemSelected
            // turns into finish.
            if (selectedAction != ActionType.MAKE_CALL) {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
            }
            // Open the dialpad first when certain actions have been requested.
            if (selectedAction == ActionType.SEND_DTMF) {
                vPager.setCurrentItem(0);
            } else {
                // Every action other than SEND_DTMF opens on the contact picker.
                vPager.setCurrentItem(1);
            }
        }
        // The same transition pair is applied on entry and again in onPause.
        overridePendingTransition(R.anim.enter_contact_selector, R.anim.exit_contact_selector);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned even when the home press finishes the screen.
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.enter_contact_selector, R.anim.exit_contact_selector);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, not only at creation, so returning here after the call
        // has left those states closes the screen.
        if (selectedAction == ActionType.ADD_PARTICIPANT
            || selectedAction == ActionType.TRANSFER_CALL
            || selectedAction == ActionType.SEND_DTMF) {
            // Close when the call is in none of these states.
            if (!PushManager.callManager
                .isCurrent(PushManager.callManager.secureState)
                && !PushManager.callManager
                .isCurrent(PushManager.callManager.connectingState)
                && !PushManager.callManager
                .isCurrent(PushManager.callManager.securingState)) {
                finish();
            }
        }
    }
}
