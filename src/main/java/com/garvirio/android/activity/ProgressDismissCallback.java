/*
 * Dismisses the progress dialog it holds when entropy capture reports either captured bytes or
 * failure.
 */
package com.garvirio.android.activity;

import android.app.ProgressDialog;

import audio.EntropyListener;

final class ProgressDismissCallback implements EntropyListener {
    final ProgressDialog dialog;

    ProgressDismissCallback(ProgressDialog progressDialog) {
        dialog = progressDialog;
    }

    @Override
    public final void onCaptured(byte[] bArr) {
        dialog.dismiss();
    }

    @Override
    public final void onFailed() {
        dialog.dismiss();
    }
}
