/*
 * Callback contract for key publish and key download outcomes; KeyManager2 implements it and also
 * forwards each callback to its own registered listeners.
 */
package app.keymanager;

import crypto.KeyPair2;

public interface KeyManagerListener{

	void onKeyPublished(KeyPair2 keyPair, KeyServerResponse response);

	void onKeyPublishError(KeyPair2 keyPair, int errorCode, String errorMessage, Exception exception);

	void onKeyDownloaded(KeyRequest request, KeyServerResponse response);

	void onKeyDownloadError (KeyRequest request, int errorCode, String errorMessage, Exception exception);

	void onConnectionError(int errorCode, Exception exception, String string);


}
