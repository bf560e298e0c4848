/*
 * Callbacks that report the results of license activation, status requests, right checks and
 * expiry; LicenseManager implements them and passes each call on to its own registered listeners.
 */
package app.license;

public interface LicenseListener {
    
    public void onLicenseActivationOk();    
    public void onLicenseAccessGranted();
    public void onLicenseExpired(int type, TimestampRange validityRange, int authorizedDeviceCount, String activationId);
    public void onLicenseActivationError(int httpCode);
    public void onLicenseAuthorizationError(int httpCode);
    public void onLicenseAuthorizationDenied(String reason);
    public void onLicenseStatusObtained(int type, TimestampRange validityRange, int authorizedDeviceCount, String activationId);
    
}
