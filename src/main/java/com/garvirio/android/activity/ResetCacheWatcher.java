package com.garvirio.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

import app.listeners.ReloadRunnable;

final class ResetCacheWatcher implements TextWatcher {
    ResetCacheWatcher() {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        new Thread(new ReloadRunnable(), "Reset cache timer thread").start();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
