package com.garvirio.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.garvirio.beta.R;

public class NetworkErrorDialogActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_alert_layout);
        ((TextView) findViewById(R.id.alert_title)).setText(R.string.QTN_ERROR_NETWORK);
        ((TextView) findViewById(R.id.alert_text)).setText(getIntent().getStringExtra("BODY_TEXT"));
        findViewById(R.id.alert_confirm_btn).setOnClickListener(view -> finish());
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }
}
