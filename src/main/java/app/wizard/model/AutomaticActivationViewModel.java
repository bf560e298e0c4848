package app.wizard.model;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garvirio.beta.R;

import java.util.HashMap;
import java.util.Map;

import app.callback.ProvisioningManager;
import app.crash.SipSettingsHelper;
import app.invite.MutualAuthManager;

// Configuration by provisioning: the URL comes from the wizard step or the activation link.
public final class AutomaticActivationViewModel extends AndroidViewModel {
	private final MutableLiveData<Map<Class, Bundle>> errorResult = new MutableLiveData<Map<Class, Bundle>>();
	private final MutableLiveData<ViewState> viewState = new MutableLiveData<ViewState>();
	private String provisioningUrl;
	private boolean waitingForAuthentication;

	public AutomaticActivationViewModel(Application application) {
		super(application);
	}

	public final void handleIntent(Intent intent) {
		provisioningUrl = intent == null ? null : intent.getStringExtra("PROVISIONING_URL_KEY");
		Uri link = intent == null ? null : intent.getData();
		if (TextUtils.isEmpty(provisioningUrl) && link != null) {
			provisioningUrl = link.toString();
		}
		showButtons(true);
	}

	public final LiveData<Map<Class, Bundle>> getErrorResult() {
		return errorResult;
	}

	public final LiveData<ViewState> getViewState() {
		return viewState;
	}

	public final LiveData<Boolean> getLinkResult() {
		return ProvisioningManager.getInstance().getLoadingState();
	}

	public final LiveData<Integer> getStatusResult() {
		return ProvisioningManager.getInstance().getErrorResId();
	}

	// A server that wants the client certificate gets the mutual authentication first.
	public final void startActivation() {
		showButtons(false);
		if (SipSettingsHelper.isMutualAuthenticationEnabled() && !MutualAuthManager.getInstance().isAuthenticated()) {
			waitingForAuthentication = true;
			Bundle bundle = new Bundle();
			bundle.putBoolean("SSL_MA_NEEDED_KEY", true);
			Map<Class, Bundle> next = new HashMap<Class, Bundle>();
			next.put(null, bundle);
			errorResult.setValue(next);
			return;
		}
		ProvisioningManager.getInstance().startProvisioning(provisioningUrl);
	}

	public final void onProtocolStopped() {
		if (!waitingForAuthentication) {
			return;
		}
		waitingForAuthentication = false;
		if (MutualAuthManager.getInstance().isAuthenticated()) {
			ProvisioningManager.getInstance().startProvisioning(provisioningUrl);
		} else {
			showButtons(true);
		}
	}

	public final void cancelActivation() {
		waitingForAuthentication = false;
		ProvisioningManager.getInstance().cancel();
	}

	public final void reset() {
		cancelActivation();
		ProvisioningManager.getInstance().clearState();
	}

	private void showButtons(boolean visible) {
		String url = provisioningUrl == null ? "" : provisioningUrl;
		viewState.setValue(new ViewState(visible,
				getApplication().getString(R.string.QTN_AUTOMATIC_ACTIVATION_WARNING_TEXT, url)));
	}

	public static final class ViewState {
		private final boolean buttonsVisible;
		private final String bodyText;

		ViewState(boolean buttonsVisible, String bodyText) {
			this.buttonsVisible = buttonsVisible;
			this.bodyText = bodyText;
		}

		public final boolean isButtonsVisible() {
			return buttonsVisible;
		}

		public final String getBodyText() {
			return bodyText;
		}
	}
}
