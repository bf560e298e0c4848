package com.garvirio.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.garvirio.beta.R;

import app.listeners.ResultCallback;
import app.core.ActionType;
import app.core.CallOptions;
import app.core.ThemeUtils;
import app.contactpicker.DialPadFragment;
import app.call2.CallInfo;

public class SendDtmfActivity extends BaseFragmentActivity implements ResultCallback {

    private PowerManager.WakeLock wakeLock;

    @Override
    public final void onBackPressed() {
        CallInfo.getInstance().setCallType(1);
        finish();
    }

    @Override
    public final void onResult(String value, ActionType actionType, CallOptions options) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_dtmf);

        // toolbar
        {
            final Toolbar t = findViewById(R.id.toolbar);
            setSupportActionBar(t);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.QTN_CALLMENU_ITEM_DTMF);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (!ThemeUtils.isModernTheme()) {
                    getSupportActionBar().setIcon(null);
                }
            }
        }

        {
            DialPadFragment dialpad = DialPadFragment.newInstance( ActionType.SEND_DTMF );
            final androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(findViewById(R.id.send_dtmf_layout).getId(), dialpad);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        // proximity wake lock: the screen turns off while the device is held close
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock( PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PGSM:wakelock");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

    }

    @Override
    protected final void onDestroy() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        final boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                CallInfo.getInstance().setCallType(1);
                finish();
                break;
        }

        return result;
    }

    @Override
    protected final void onResume() {

        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        super.onStop();
    }

    @Override
    public final boolean shouldResetIdleTimer() {
        return false;
    }
}
