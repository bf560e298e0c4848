package pin;

public interface CryptoListener {

	void onError(CryptoException exception);

	void onReady();

	void releaseBootLock();
}
