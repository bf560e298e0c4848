package keystore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Robolectric's start: installs the key-store stand-in before the application is created, as Android does in every process. */
public final class KeyStoreInstaller implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
