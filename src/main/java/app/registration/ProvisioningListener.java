package app.registration;

public interface ProvisioningListener {

	void onResponse(int code, byte[] body);

	void onError(String message);
}
