/*
 * Text watcher that starts a named background thread running SingletonRefreshRunnable after each
 * edit; the before-change and on-change callbacks do nothing.
 */
package com.garvirio.mvp_Improved.history;

import android.text.Editable;
import android.text.TextWatcher;

import app.contacthistory.SingletonRefreshRunnable;

final class CacheResetWatcher
    implements TextWatcher
{
    /**
     * A new thread is created for every edit, so rapid typing starts several.
     */
    @Override
    public final void afterTextChanged(Editable editable)
    {
        (new Thread(new SingletonRefreshRunnable(), "Reset cache timer thread")).start();
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }
}
