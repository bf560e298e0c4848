package pin;

public interface ContactChangeListener {

	void onPinSaved(String pin) throws ProtocolException, KeyException;

	void onPinStored(String pin) throws PinException, KeyException, ProtocolException;

	void onPinCleared();

	void onPinUnlocked();
}
