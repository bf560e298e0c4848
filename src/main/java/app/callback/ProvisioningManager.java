/*
 * Runs automatic configuration against a provisioning server and reports progress through two
 * LiveData values: a loading flag and an error value that usually holds a string resource id.
 * startProvisioning checks the URL against any previously stored server and then hands it to a
 * RegistrationRequestHandler. The HTTP result returns to onResponse, which passes a 200 body to
 * SettingsParser with this manager as its callback. onSuccess applies the settings, stores the
 * server and resets setup state, while the error paths end loading with a message. Writes from the
 * private helpers and onSuccess are posted to the main handler, but clearState and the static
 * helpers call setValue directly.
 */
package app.callback;

import androidx.lifecycle.MutableLiveData;

import com.garvirio.beta.R;

import java.io.ByteArrayInputStream;
import java.net.URI;

import app.registration.ProvisioningListener;
import app.registration.RegistrationRequestHandler;
import app.settings.ProvisioningCallback;
import app.settings.SettingsParser;
import app.settings.SettingsProvisioner;
import app.settings.SettingsRegistry;
import app.config.ServerUrls;
import app.context.AppPreferences;
import app.dialog.NotificationHelper;
import app.log.Log2;
import app.keymanager.KeyManager2;
import app.threads.AppThreads;

public final class ProvisioningManager implements ProvisioningCallback, ProvisioningListener
{

    /**
     * Created on the first getInstance call, so every caller observes the same two LiveData
     * objects.
     */
    private static ProvisioningManager instance;
    private ServerUrls provisioningStore;
    private AppPreferences settings;
    private MutableLiveData<Boolean> loadingState;
    private MutableLiveData<Integer> errorResId;
    /**
     * Null until the first startProvisioning, so cancel only cancels a request once one exists.
     */
    private RegistrationRequestHandler request;
    /**
     * Set by startProvisioning and saved by onSuccess as the provisioning server that later
     * requests must match.
     */
    private String serverUrl;

    private ProvisioningManager()
    {
        this.provisioningStore = AppPreferences.getInstance().getSettingsManager();
        this.settings = AppPreferences.getInstance().getSettingsManager().getConfig().getProvisioningSettings();
        this.loadingState = new MutableLiveData<>();
        this.errorResId = new MutableLiveData<>();
    }

    /**
     * Uses setValue directly, so it must run on the main thread; postLoading reaches it through
     * the main handler.
     */
    public static void setLoading(ProvisioningManager manager, boolean loading)
    {
        manager.loadingState.setValue(loading);
    }

    /**
     * Stores the fixed value 1111 in errorResId; onSuccess posts this as its last step.
     */
    public static void notifyDone(ProvisioningManager manager)
    {
        manager.errorResId.setValue(1111);
    }

    public static ProvisioningManager getInstance()
    {
        if (instance == null)
            instance = new ProvisioningManager();
        return instance;
    }

    public final MutableLiveData<Boolean> getLoadingState()
    {
        return loadingState;
    }

    public final MutableLiveData<Integer> getErrorResId()
    {
        return errorResId;
    }

    public final void startProvisioning(String uri)
    {
        // clearState writes synchronously, so observers see null before the queued true arrives;
        // because it uses setValue, this method must be called on the main thread.
        clearState();
        postLoading(true);
        this.serverUrl = uri;
        settings.getClass();
        boolean trusted = true;
        // A stored provisioning server restricts new requests to the same scheme and host
        if (!AppPreferences.getInstance().getString("ProvisioningSettings.automaticConfigurationProvisioningServer", "").equals(""))
        {
            // Example: a stored URL and a new URL with the same scheme and host pass, while a
            // different host or http against https fails; a malformed URL, or one without a scheme
            // or host, throws and is treated as untrusted.
            try
            {
                var current = URI.create(AppPreferences.getInstance().getString("ProvisioningSettings.automaticConfigurationProvisioningServer", ""));
                var target = URI.create(uri);
                trusted = current.getScheme().equals(target.getScheme()) && current.getHost().equals(target.getHost());
            }
            catch (Exception e)
            {
                Log2.logError("Error in automaticConfigurationProvisioningServerIsValid", e);
                trusted = false;
            }
        }
        // An untrusted URL ends loading and posts code 0 (the untrusted-host text) without sending
        // any request.
        if (!trusted)
        {
            postLoading(false);
            postErrorResource(0);
            return;
        }
        // A new handler is created on each call and simply replaces the previous reference.
        request = new RegistrationRequestHandler(this);
        request.startRequest(uri);
    }

    public final void cancel()
    {
        provisioningStore.getClass();
        // Resets the wizard step to 0 and ends loading even when no request has been started.
        ServerUrls.setWizardStep(0);
        postLoading(false);
        if (request != null)
            request.cancelRequest();
    }

    public final void clearState()
    {
        // Direct setValue calls, so the caller must be on the main thread; null means no value yet
        // for both fields.
        loadingState.setValue(null);
        errorResId.setValue(null);
    }

    public final void onResponse(int code, byte[] body)
    {
        // Only 200 goes to parsing, and loading stays on until onSuccess, onError or
        // onUnknownError ends it. Other codes end loading and map 400→6, 403→5, 404→4, 410→3 and
        // anything else→2; for example, 500 shows the download error text.
        if (code == 200)
        {
            ByteArrayInputStream stream = new ByteArrayInputStream(body);
            new SettingsParser(this).parse2(stream);
        }
        else
        {
            postLoading(false);
            switch (code)
            {
                case 400:
                    postErrorResource(6);
                    break;
                case 403:
                    postErrorResource(5);
                    break;
                case 404:
                    postErrorResource(4);
                    break;
                case 410:
                    postErrorResource(3);
                    break;
                default:
                    postErrorResource(2);
            }
        }
    }

    public final void onError(String message)
    {
        postLoading(false);
        NotificationHelper.getInstance().postToastMessage(message);
    }

    public final void onSuccess(SettingsRegistry settings)
    {
        // Settings are applied first; the server URL is stored afterwards, so later
        // startProvisioning calls only accept its scheme and host.
        SettingsProvisioner.consumeSettings2(settings);
        AppPreferences provisioningSettings = provisioningStore.getConfig().getProvisioningSettings();
        String url = this.serverUrl;
        provisioningSettings.getClass();
        // put takes the value first and the key second.
        AppPreferences.getInstance().put(url, "ProvisioningSettings.automaticConfigurationProvisioningServer");
        provisioningStore.getRegistrationSettings().getClass();
        RegistrationSettings.saveRegisteredImsi();
        // Loading false is posted before notifyDone, and the main handler runs posts in order, so
        // observers see loading end before 1111 arrives.
        postLoading(false);
        provisioningStore.getClass();
        ServerUrls.setWizardStep(0);
        provisioningStore.getClass();
        // Resets license activation status to 0 and, next, clears the stored provisioning URL.
        AppPreferences.getInstance().put(0, "Settings.licenseActivationStatus");
        provisioningStore.getSipSettings().getClass();
        AppPreferences.getInstance().put("", "ApplicationSettings.provisioningUrl");
        // The KeyManager2 database is closed before completion is announced.
        KeyManager2.getInstance().closeDatabase();
        AppThreads.getInstance().getMainHandler().post(() -> notifyDone(this));
    }

    public final void onUnknownError()
    {
        postLoading(false);
        postErrorResource(1);
    }

    private void postErrorResource(int code)
    {
        // Stays -1 for any code outside 0 to 6. Codes 4 and 5 share the HTTP 403 text, so a 404
        // response shows the same message as a 403.
        var resource = -1;
        switch (code)
        {
            case 0:
                resource = R.string.QTN_AUTOMATIC_ACTIVATION_UNTRUSTED_HOST_TEXT;
                break;
            case 1:
                resource = R.string.QTN_AUTOMATIC_ACTIVATION_ERROR_TEXT;
                break;
            case 2:
                resource = R.string.QTN_AUTOMATIC_ACTIVATION_DOWNLOAD_ERROR_TEXT;
                break;
            case 3:
                resource = R.string.QTN_AUTOMATIC_ACTIVATION_HTTP_410;
                break;
            case 4:
            case 5:
                resource = R.string.QTN_AUTOMATIC_ACTIVATION_HTTP_403;
                break;
            case 6:
                resource = R.string.QTN_AUTOMATIC_ACTIVATION_HTTP_400;
                break;
        }
        int finalResource = resource;
        AppThreads.getInstance().getMainHandler().post(() -> {
            errorResId.setValue(finalResource);
        });
    }

    private void postLoading(boolean status)
    {
        // Posting lets this run from any thread, since setLoading calls setValue.
        AppThreads.getInstance().getMainHandler().post(() -> setLoading(this, status));
    }

}
