package com.garvirio.mvpbase;

import android.os.Bundle;

import com.garvirio.android.activity.BaseFragmentActivity;

/** A screen that shows its layout and then lets its presenter and views be set up. */
public abstract class BaseMvpActivity extends BaseFragmentActivity {

    protected abstract int getLayoutId();

    protected abstract void onInit(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        onInit(savedInstanceState);
    }
}
