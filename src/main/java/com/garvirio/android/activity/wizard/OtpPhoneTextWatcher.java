/*
 * Watches the phone number field during self-registration and enables the continue button only
 * when the country code picker reports a valid full number.
 */
package com.garvirio.android.activity.wizard;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.hbb20.CountryCodePicker;

final class OtpPhoneTextWatcher implements TextWatcher {
    final CountryCodePicker picker;
    final SelfRegistrationAskOtpActivity activity;

    @Override
    public final void afterTextChanged(Editable editable) {
        SelfRegistrationAskOtpActivity owner = this.activity;
        CountryCodePicker countryPicker = this.picker;
        // The number is read from the picker, not from the edited text passed in, so the check
        // covers the picker's country code together with the typed digits.
        String number = countryPicker.getFullNumberWithPlus();
        boolean enabled;
        // Both checks must pass, and an empty number short-circuits before validation is asked
        // for.
        if (!TextUtils.isEmpty(number) && this.picker.isValidFullNumber()) {
            enabled = true;
        } else {
            enabled = false;
        }

        owner.continueButton.setEnabled(enabled);
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    OtpPhoneTextWatcher(SelfRegistrationAskOtpActivity activity, CountryCodePicker picker) {
        this.activity = activity;
        this.picker = picker;
    }
}
