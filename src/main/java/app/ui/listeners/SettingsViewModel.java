package app.ui.listeners;

import androidx.lifecycle.k0_2;

public final class SettingsViewModel extends k0_2 {
}
