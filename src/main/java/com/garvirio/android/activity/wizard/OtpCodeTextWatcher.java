/*
 * Watches the OTP code field and keeps the confirm button enabled only while the field holds
 * exactly six characters; only the after-change callback does any work.
 */
package com.garvirio.android.activity.wizard;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

final class OtpCodeTextWatcher implements TextWatcher {
    final SelfRegistrationCheckOtpActivity activity;
    final Button button;

    @Override
    public final void afterTextChanged(Editable editable) {
        SelfRegistrationCheckOtpActivity owner = this.activity;
        // Every edit clears a previously shown error, even when the new text is still invalid.
        owner.otpLayout.setErrorEnabled(false);
        Button confirmButton = this.button;
        boolean enabled;
        // Characters are counted, not digits: "12345" leaves the button disabled, "123456" enables
        // it, and a seventh character disables it again.
        if (!TextUtils.isEmpty(editable) && editable.toString().length() == 6) {
            enabled = true;
        } else {
            enabled = false;
        }

        confirmButton.setEnabled(enabled);
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    OtpCodeTextWatcher(SelfRegistrationCheckOtpActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }
}
