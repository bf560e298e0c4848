/*
 * Single-method callback that delivers a search term together with an ActionType and CallOptions.
 */
package app.listeners;

import app.core.ActionType;
import app.core.CallOptions;

public interface ResultCallback {
	void onResult(String searchTerm, ActionType actionType, CallOptions callOption);
}
