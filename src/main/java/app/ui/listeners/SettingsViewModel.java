/*
 * Declares an empty ViewModel subclass with no state or behaviour of its own.
 */
package app.ui.listeners;

import androidx.lifecycle.ViewModel;

public final class SettingsViewModel extends ViewModel {
}
