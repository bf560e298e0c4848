/*
 * Keeps a single process-wide manager that opens the local key database, queues key-server request
 * tasks and stores their results. The request methods check that setup is done and build a
 * KeyRequest. They start a KeyServerRequestTask only if an equal task is not already pending. Each
 * task reports back through the KeyManagerListener methods here, which write records to the
 * database and then pass the event on to registered listeners. The database must be opened through
 * openDatabase or initKeyPair before the save and lookup methods run, otherwise those throw
 * PinException. Stored public-key records carry a status that findKey turns into a return value or
 * an exception.
 */
package app.keymanager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garvirio.android.PrivateDroidApplication;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.log.Log2;
import pin.PinException;
import app.storage.KeyDatabase;

import codec.KeyEncoder;

import crypto.KeyPair2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONException;

public final class KeyManager2 implements KeyManagerListener {
	private static volatile KeyManager2 instance = null;
	/**
	 * Null means locked or not yet opened; isDatabaseOpen and the save and lookup paths check it
	 * first and then throw PinException or just log.
	 */
	private KeyDatabase keyDatabase;
	/**
	 * Copy-on-write so the callbacks can loop over listeners while another thread adds or removes
	 * one.
	 */
	private final CopyOnWriteArrayList<KeyManagerListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Tasks that were started or are waiting to be retried; membership decides whether a new
	 * request starts. Only removePendingTask, removePendingTasksFor and clearPendingTasks take
	 * tasks out.
	 */
	private final CopyOnWriteArrayList<KeyServerRequestTask> pendingTasks = new CopyOnWriteArrayList<>();
	/**
	 * Settings source whose wizard flag gates the request methods through isRequestAllowed.
	 */
	private final ServerUrls clientWizard;

	private KeyManager2(){
		clientWizard = AppPreferences.getInstance().getSettingsManager();
	}

	public static KeyManager2 getInstance(){
		if (instance == null){
			instance = new KeyManager2();
					
		}
		return instance;
		
	}

	public final boolean isDatabaseOpen(){
		if (keyDatabase == null){
			Log2.logAt(Log2.warningLevel, "KMG_TAG KeyManager - Database is locked");
			return false;
		}

		return true;
	}

	/**
	 * Does nothing when already open. If KeyDatabase cannot be built (PinException when the app is
	 * locked, or any other failure) the field stays null, so a later call can retry and
	 * isDatabaseOpen keeps reporting locked.
	 */
	public final void openDatabase(){
		if (keyDatabase == null){
			try {
				keyDatabase = new KeyDatabase();
				Log2.logAt(Log2.infoLevel,"KMG_TAG KeyDB is now open");
			}catch(PinException e){
				Log2.logAt(Log2.warningLevel, "KMG_TAG Unable to open SodiumKeyDB : application locked");
			}catch(Exception e){
				Log2.logError("KMG_TAG  Unable to init DB - Fatal error - delete DB and create a new one!",e);
			}
		}
	}
	/**
	 * Makes sure an own private key exists: findOwnKey(null) throws KeyServerException when no
	 * such row is found, and only then is a new pair generated and published. If the database
	 * stays locked, findOwnKey throws PinException and nothing is created.
	 */
	public final void initKeyPair(){
		openDatabase();
		try{
			findOwnKey(null);
			Log2.logAt(Log2.infoLevel, "KMG_TAG Keypair already exists");
		}catch(KeyServerException e){        
			createAndPublishKey();
		}catch (PinException e){
			Log2.logAt(Log2.warningLevel, "KMG_TAG Unable to create keypair : application locked");
		}
	}

	public final void closeDatabase(){
		if (isDatabaseOpen()){
			keyDatabase.clearSodiumKeys();
		}
	}

	/**
	 * Deduplication relies on KeyServerRequestTask.equals through contains. Returns true only when
	 * the task was added, and callers start the task only in that case; synchronized so the check
	 * and the add happen as one step.
	 */
	private synchronized boolean addPendingTask(KeyServerRequestTask keyServerRequestTask){
		if (!pendingTasks.contains(keyServerRequestTask)){
			pendingTasks.add(keyServerRequestTask);
			Log2.logAt(Log2.debugLevel, "Add "+keyServerRequestTask+" to pendingTaskList : now size is "+pendingTasks.size());
			return true;
		}else{
			Log2.logAt(Log2.debugLevel,keyServerRequestTask+" already in pendingTaskList : size is "+pendingTasks.size());
			return false;
		}

	}

	public final synchronized void removePendingTask(KeyServerRequestTask keyServerRequestTask){
		if (keyServerRequestTask != null){
			pendingTasks.remove(keyServerRequestTask);
			Log2.logAt(Log2.debugLevel, "Remove "+keyServerRequestTask+" from pendingTaskList : now size is "+pendingTasks.size());
		}
	}

	public final synchronized void clearPendingTasks(){
		pendingTasks.clear();
		Log2.logAt(Log2.debugLevel, "Remove all task from pending "+pendingTasks.size());
	}

	/**
	 * Builds the log text for error callbacks, e.g. code 404, message m and an IOException give
	 * "HttpStatus: 404 - m EX: class java.io.IOException : " followed by the exception message.
	 */
	private static String formatError(int statuscode, Exception exception, String string){
		return "HttpStatus: " + statuscode + " - " + string + " EX: " + exception.getClass() + " : "+ exception.getMessage();
	}

	/**
	 * Both gates must pass: the setup wizard is complete and the application no longer needs
	 * account registration. Each refusal is logged and the caller quietly skips the request.
	 */
	private boolean isRequestAllowed(){
		if (!clientWizard.isWizardCompleted()){
			Log2.logAt(Log2.infoLevel, "ABORT REQUEST - client wizard not completed");
			return false;
		}else if (PrivateDroidApplication.needsAccountRegistration()){
			Log2.logAt(Log2.infoLevel, "ABORT REQUEST - waiting for ssl authentication");
			return false;
		}

		return true;
	}

	/**
	 * Requests the current key for a tag with no key id; the task reports to this manager, so the
	 * result returns through onKeyDownloaded or onKeyDownloadError.
	 */
	public final void requestKey(String tag){
		if (isRequestAllowed()){
			KeyServerRequestTask task = new KeyServerRequestTask(KeyRequest.createKeyRequest(tag, null), this);
			if (getInstance().addPendingTask(task)){
				task.start();
			}else{
				Log2.logAt(Log2.infoLevel,"Another similar task is running, skip it");
			}
		}
	}


	/**
	 * Same flow as requestKey, but the request is marked as a push call, so its XML carries the
	 * device's push-notification setting.
	 */
	public final synchronized void requestCallKey(String tag){
		if (isRequestAllowed()){
			KeyServerRequestTask task = new KeyServerRequestTask(KeyRequest.createPushKeyRequest(tag), this);
			if (getInstance().addPendingTask(task)){
				task.start();
			}else{
				Log2.logAt(Log2.infoLevel,"CALL_REQ Another similar task is running, skip it");
			}
		}
	}

	/**
	 * Asks for one specific key id of a tag; the id is written into the request's key_id element.
	 */
	public final void requestKeyWithId(String tag, String keyId){
		if (isRequestAllowed()){
			KeyServerRequestTask task = new KeyServerRequestTask(KeyRequest.createKeyRequest(tag, keyId), this);
			if (getInstance().addPendingTask(task)){
				task.start();
			}else{
				Log2.logAt(Log2.infoLevel,"Another similar task is running, skip it");
			}
		}
	}

	/**
	 * Remote settings use the fixed caller id "601". If an equal task is already pending, the
	 * first pending task with that caller id is restarted only when it is not running.
	 * checkPendingTasks skips such tasks, so this method is where they get restarted.
	 */
	public final synchronized void requestRemoteSettings(){
		if (isRequestAllowed()){
			KeyServerRequestTask requestTask = new KeyServerRequestTask(KeyRequest.createKeyRequest("601", null), this);
			if (!addPendingTask(requestTask)) {
				KeyServerRequestTask pendingTask = null;
				for (KeyServerRequestTask item : pendingTasks) {
					if (item.getCallerId() != null && item.getCallerId().equals("601")) {
						pendingTask = item;
						break;
					}
				}
				if (pendingTask != null && !pendingTask.isRunning()) {
					pendingTask.start();
				} else {
					Log2.logAt(Log2.infoLevel, "KMG_TAG remote settings task is running, skip it");
				}
			}else{
				Log2.logAt(Log2.infoLevel, "KMG_TAG GET REMOTE SETTINGS");
				requestTask.start();
			}
		}
	}

	/**
	 * Replaces the stored public-key record for a caller: putKey(callerId, null) runs first, then
	 * a new KeyEntry is saved with the given status. A null response stores a placeholder holding
	 * only the caller id and status, which findKey later maps (2 revoked, 3 not on server).
	 */
	private synchronized void saveKeyRecord(final String callerId, KeyServerResponse response, int status) throws PinException{
		KeyEntry keyEntry;
		Log2.logAt(Log2.infoLevel,"Add public key for callerId " + callerId);
		if (isDatabaseOpen()){
			if (response != null){
				Log2.logAt(Log2.debugLevel, "response "+response);
				keyEntry = new KeyEntry(callerId, response.getValidityStart(),             
						response.getValidityEnd(), response.getKeyId(), 1, response.getEncodedKey(), status);
			}else{
				//key not on server 
				keyEntry = new KeyEntry(callerId, null, null, null, 1, null, status);
			}
			putKey(callerId, null);
			keyDatabase.saveKey(keyEntry);
		}else throw new PinException("SodiumKeyDB locked");

	}

	/**
	 * Bulk-loads contact key records from a JSON array whose objects need validityStart,
	 * validityEnd, callerId, keyIdentifier and revoked; revoked entries get status 2 and the rest
	 * get 1. A JSON error, a date parse error or a locked database ends the loop at that entry,
	 * and entries already saved stay saved. Does nothing when the database is closed or the array
	 * is null.
	 */
	public final void importKeys(JSONArray contactList){
		if (isDatabaseOpen() && contactList != null) {
			// The pattern expects a numeric zone offset right after the seconds; this one
			// formatter is reused for every entry in the call.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
			try {
				for (int index = 0; index < contactList.length(); index++) {
					String start = contactList.getJSONObject(index).getString("validityStart");
					String end = contactList.getJSONObject(index).getString("validityEnd");
					String cid = contactList.getJSONObject(index).getString("callerId");
					String kid = contactList.getJSONObject(index).getString("keyIdentifier");
					boolean keyRevoked = contactList.getJSONObject(index).getBoolean("revoked");
					Date s = sdf.parse(start);
					Date e = sdf.parse(end);
					KeyEntry keyEntry = new KeyEntry(cid,s,e,kid, 1, kid,
							!keyRevoked ? 1 : 2);
					putKey(cid,null);
					keyDatabase.saveKey(keyEntry);
				}
			}catch (JSONException | ParseException | PinException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the stored public key for the caller and key id. When the database is locked it
	 * throws PinException instead, which saveKeyRecord passes on and the download callbacks catch.
	 */
	private void putKey(String callerId, String keyId) throws PinException{
		if (isDatabaseOpen()){
			keyDatabase.deletePublicKey(callerId,keyId );
		}else throw new PinException("SodiumKeyDB locked");
	}

	////////////////////KEY PAIR REQUEST////////////////////////
	public final void createAndPublishKey(){
		// Generates a new key pair and sends it in a publish task, and onKeyPublished stores it on
		// success. Skipped when the setup wizard is incomplete or when an equal publish task is
		// already pending.
		if (!AppPreferences.getInstance().getSettingsManager().isWizardCompleted()){
			Log2.logAt(Log2.infoLevel, "KMG_TAG ABORT ACTION - create and Publish Key ");
		}else{

			KeyPair2 keyPair = new KeyPair2();
			Log2.logAt(Log2.infoLevel, "KMG_TAG keypair created");
			KeyServerRequestTask keyServerRequestTask = new KeyServerRequestTask(KeyRequest.createKeyEntry(keyPair), this);
			if (getInstance().addPendingTask(keyServerRequestTask)){
				Log2.logAt(Log2.infoLevel, "KMG_TAG keypair added to pending task");
				keyServerRequestTask.start();
			}
			else Log2.logAt(Log2.infoLevel, "KMG_TAG ABORT ACTION - add keypair upload request to pending task");
		}
	}

	/**
	 * Stores the newly published pair as two "OWN_KEY" entries that share the server's validity
	 * window and key id. They differ in the fifth argument: 1 with the public key, 2 with the
	 * private key. The method also requests the current messaging token for PushTokenListener and
	 * prunes older own private keys before saving. Listeners are told only when the response is
	 * not null, even if the database was closed.
	 */
	@Override
	public final synchronized void onKeyPublished(KeyPair2 keyPair, KeyServerResponse response) {
		Log2.logAt(Log2.debugLevel, "Key publish done");

		if (response != null){
		KeyEntry ownPublicKeyEntry = new KeyEntry("OWN_KEY", response.getValidityStart(), response
				.getValidityEnd(), response.getKeyId(), 1, KeyEncoder.encode(keyPair.getPublicKey().getEncoded()), 1);

		KeyEntry ownPrivateKeyEntry = new KeyEntry("OWN_KEY", response.getValidityStart(), response
				.getValidityEnd(), response.getKeyId(), 2, KeyEncoder.encode(keyPair.getPrivateKey().getEncoded()), 1);
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PushTokenListener());

		if (isDatabaseOpen()){
			if (isDatabaseOpen()) {
				List<KeyEntry> privateKeysList = new ArrayList<KeyEntry>();
				Cursor cursor = keyDatabase.getOwnPrivateKeysCursor();
				KeyEntry ownPrivateKey;

				if (cursor != null && cursor.moveToFirst()){
					do {
						ownPrivateKey = KeyEntry.fromCursor(cursor);
						privateKeysList.add(ownPrivateKey);
					}while(cursor.moveToNext());
				}
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}

				// Trims from the end of the cursor's order down to 10 entries. With 12 rows, size
				// goes to 11 and then 10, deleting the keys at index 11 and 10 and leaving indices
				// 0 to 9. The new pair is saved after this, so it is not counted.
				int size = privateKeysList.size();
				final int maxKeys = 10;
				if (size > maxKeys){
					do {
						size--;
						keyDatabase.deleteOwnKeys(privateKeysList.get(size).getKeyId());
					}while (size > maxKeys);
				}
			}

			keyDatabase.saveKey(ownPublicKeyEntry);
			keyDatabase.saveKey(ownPrivateKeyEntry);
		}else{
			Log2.logAt(Log2.warningLevel, "SodiumKey DB not open...why?");
		}
		for (KeyManagerListener listener : listeners)listener.onKeyPublished(keyPair, response);
		}else{
			Log2.logAt(Log2.debugLevel, "resp after xml parse is null");
		}
	}

	/**
	 * Returns the first row of the private-key cursor for keyId. An empty cursor means no own key,
	 * and KeyServerException is raised after the cursor is closed; a locked database gives
	 * PinException.
	 */
	public final KeyEntry findOwnKey(String keyId)throws PinException, KeyServerException{
		KeyEntry entry;
		if (isDatabaseOpen()){
			Cursor cursor = keyDatabase.getPrivateKeyCursor(keyId);
			if (cursor.moveToFirst()){
				entry = KeyEntry.fromCursor(cursor);
			}else entry = null;

			if (!cursor.isClosed()){
				cursor.close();			
			}
			if (entry == null) {
				throw new KeyServerException();
			}


		}else throw new PinException("SodiumKeyDB locked");
		return entry;
	}

	/**
	 * Looks up a stored public key and turns its status into the result. No row gives
	 * KeyServerTimeoutException, status 3 gives KeyServerConnectionException, status 2 gives
	 * RevokedKeyException, and any other status (1 for downloaded keys) returns the entry.
	 */
	public final KeyEntry findKey(String keyId)throws PinException, KeyServerTimeoutException, KeyServerConnectionException, RevokedKeyException {
		KeyEntry entry = null;
		if (isDatabaseOpen()){
			Cursor cursor = keyDatabase.getPublicKeyCursor(keyId);
			try{
					if (cursor.moveToFirst())
						entry = KeyEntry.fromCursor(cursor);
			}catch(Exception ex){
				// a read error leaves the key as not found
			}finally{
				if (!cursor.isClosed()){
					cursor.close();			
				}
			}

		}else throw new PinException("SodiumKeyDB locked");

		if (entry == null) {
			//key not found on db
			Log2.logAt(Log2.debugLevel, keyId+" - key not found on db");
			throw new KeyServerTimeoutException();

		}else{

			switch(entry.status){
				case 3:
				{
					Log2.logAt(Log2.debugLevel, keyId+" - key not on server");
					throw new KeyServerConnectionException();
				}
				case 2:
				{
					Log2.logAt(Log2.debugLevel, keyId+" - key revoked");
					throw new RevokedKeyException(keyId);
				}
				default:
				{
					Log2.logAt(Log2.debugLevel, keyId + " - key valid");
					return entry;
				}
			}

		}
	}


	/**
	 * On success it saves the record with status 1, storing a placeholder if the response is null,
	 * and then forwards the event to listeners. If the database is locked, listeners get
	 * onKeyDownloadError with code 0 instead.
	 */
	@Override
	public final void onKeyDownloaded(KeyRequest request, KeyServerResponse response) {
		Log2.logAt(Log2.debugLevel,"Key download done");
		KeyManager2 keyManager = KeyManager2.getInstance();
		try{
			String callerId = request.getCallerId();
			keyManager.saveKeyRecord(callerId, response, 1);
			for (KeyManagerListener listener : listeners)
				listener.onKeyDownloaded(request, response);

		}catch (PinException e) {
			for (KeyManagerListener listener : listeners)
				listener.onKeyDownloadError(request, 0, e.getMessage(), e);
		}
	}

	/**
	 * HTTP 412 stores a placeholder with status 2 and 404 one with status 3, after deleting the
	 * caller's key for the request's key id, so findKey later reports revoked or not on server.
	 * Listeners always get the original error at the end. On a locked database the 404 path first
	 * sends an extra code-0 error, while the 412 path only logs.
	 */
	@Override
	public final void onKeyDownloadError(KeyRequest request, int errorCode, String errorMessage, Exception exception) {
		Log2.logAt(Log2.infoLevel, "onKeyDownloadError " + formatError(errorCode, exception, errorMessage));
		if (errorCode == 412) {
			try {
				KeyManager2.getInstance().putKey(request.getCallerId(), request.getKeyId());
				KeyManager2.getInstance().saveKeyRecord(request.getCallerId(), null, 2);
			} catch (PinException e) {
				Log2.logAt(Log2.warningLevel,"Unable to delete key - db locked");
			}
		} else if (errorCode == 404) {
			try {
				KeyManager2.getInstance().putKey(request.getCallerId(), request.getKeyId());
				KeyManager2.getInstance().saveKeyRecord(request.getCallerId(), null, 3);

			} catch (PinException e) {
				for (KeyManagerListener listener : listeners)
					listener.onKeyDownloadError(request, 0, exception.getMessage(), exception);
			}
		}

		for (KeyManagerListener listener : listeners)listener.onKeyDownloadError(request, errorCode, errorMessage,
				exception);
	}

	/**
	 * Publish failures are only logged and forwarded; nothing is stored.
	 */
	@Override
	public final void onKeyPublishError(KeyPair2 keyPair, int errorCode,
			String errorMessage, Exception exception) {
		Log2.logAt(Log2.infoLevel, "onKeyPublishError " + formatError(errorCode, exception, errorMessage));
		for (KeyManagerListener listener : listeners)listener.onKeyPublishError(keyPair, errorCode,
				errorMessage, exception);
	}

	@Override
	public final void onConnectionError(int errorCode, Exception exception, String string) {
		Log2.logError("Unable to connect to keyServer", exception);
		for (KeyManagerListener listener : listeners){
			listener.onConnectionError(errorCode, exception, string);
		}

	}

	/**
	 * Drops every pending task whose caller id matches; a running task is only removed from the
	 * list, and nothing here stops it.
	 */
	public final synchronized void removePendingTasksFor(String callerId){
		ArrayList<KeyServerRequestTask> pendingTaskToRemove = new ArrayList<KeyServerRequestTask>();

		for (KeyServerRequestTask pendingTask : pendingTasks){
			if (pendingTask.getCallerId() != null && pendingTask.getCallerId().equals(callerId)){
				pendingTaskToRemove.add(pendingTask);			
			}
		}

		pendingTasks.removeAll(pendingTaskToRemove);
	}

	/**
	 * Restarts each pending task that is not running, including tasks with no caller id. Tasks
	 * with caller id "601" are left for requestRemoteSettings to restart.
	 */
	public final synchronized void checkPendingTasks(){
		for (KeyServerRequestTask item : pendingTasks){
			Log2.logAt(Log2.infoLevel, "Check pendingTask "+item);
			if (!item.isRunning() && (item.getCallerId() == null || !item.getCallerId().equals("601"))){
				item.start();
			}
		}

	}

	/**
	 * Keeps at most one listener per concrete class: a new instance of a class already registered
	 * is ignored, not swapped in. removeListener, by contrast, removes by instance.
	 */
	public final void addListener(KeyManagerListener listener){
		for (KeyManagerListener l : listeners){
			if (l.getClass().equals(listener.getClass())){
				return;
			}
		}
		listeners.add(listener);
	}

	public final synchronized void removeListener(KeyManagerListener listener){
		if (listener != null){
			listeners.remove(listener);
		}
	}


}
