package com.garvirio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.core.ActionType;
import testing.Singletons;

/** The contact selector opened to invite someone: a number typed on its dial pad goes to the SMS app as an invite,
 * as typed ('+' and all). */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectorActivityTest {

    @After
    public void forgetSingletons() throws Exception {
        Singletons.reset();
    }

    @Test
    public void aTypedNumberIsInvitedByTextMessage() {
        Intent invite = new Intent(RuntimeEnvironment.getApplication(), ContactSelectorActivity.class)
                .putExtra("actionType", ActionType.INVITE);
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, invite).setup().get();
        ShadowLooper.idleMainLooper();
        View pad = selector.getSupportFragmentManager().findFragmentByTag("f0").getView();
        pad.findViewById(R.id.dialpad_0).performLongClick();
        pad.findViewById(R.id.dialpad_3).performClick();
        pad.findViewById(R.id.dialpad_9).performClick();
        pad.findViewById(R.id.dialpad_1).performClick();
        pad.findViewById(R.id.dialpad_ok).performClick();

        Intent sms = shadowOf(selector).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+391", sms.getDataString());
        assertEquals(selector.getString(R.string.INVITE_SMS_TEXT, selector.getString(R.string.app_name)),
                sms.getStringExtra("sms_body"));
    }
}
