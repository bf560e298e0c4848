package com.garvirio.android.activity.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;

import app.contacthistory.ui.ContactHistoryAdapter;
import app.contacthistory.ui.MessageEntry;


import app.core.ActivationHelper;
import app.core.ConfirmCallback;

public final class WizardDialogClickListener implements View.OnClickListener {
    
    public final int mode;
    public final Object target;
    public final Object extra;

    public WizardDialogClickListener(int mode, Object target, Object extra) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    public WizardDialogClickListener(AlertDialog dialog, ConfirmCallback callback) {
        this(3, callback, dialog);
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                AutomaticActivationWizardActivity _this = (AutomaticActivationWizardActivity) this.target;
                Dialog dialog = (AlertDialog) this.extra;
    
                // Close dialog
                dialog.dismiss();
    
                // Reset ViewModel
                _this.viewModel.reset();
    
                // Create intent to main
                _this.startActivity(BaseFragmentActivity.createIntent(_this, MainActivity.class));
    
                // Close activity
                _this.finish();
                break;
            }
                
            case 1: {
                MessageEntry message = (MessageEntry) this.extra;
                ContactHistoryAdapter.ViewHolder viewHolder = (ContactHistoryAdapter.ViewHolder) this.target;
                ContactHistoryAdapter.ViewHolder.onSecondFileAction(viewHolder, message, v);
                break;
            }
            
            case 2: {
                ActivationHelper.stopAudioRecording((Activity) this.target);
                break;
            }
                
            default: {
                Dialog dialog = (AlertDialog) this.extra;
                ConfirmCallback callback = (ConfirmCallback) this.target;
    
                // Close dialog
                dialog.dismiss();
    
                // Callback
                if (callback != null)
                    callback.onConfirm();
                break;
            }
        }
    }
}
