/*
 * Translates settings field names, as registered in SettingsRegistry, into internal keys through a
 * single eagerly built instance. The constructor fills a forward map (field name to internal key)
 * and a reverse map (internal key to field name) with one map call per pair. A null on either side
 * stores a "* NOT MAPPED * " marker in the other side's map instead of a real key. getMappedName
 * reads the forward map, and its lookups are case-sensitive, unlike the lowercased names in
 * SettingsRegistry.
 */
package app.settings;

import java.util.HashMap;

public final class SettingsKeyMapper {
    /**
     * Created during class initialisation, so both maps are complete before any static lookup
     * runs.
     */
    private static final SettingsKeyMapper keyMapper = new SettingsKeyMapper();
    /**
     * Raw HashMaps whose keys and values are all Strings; getMappedName casts each value on the
     * way out.
     */
    private HashMap forwardMap;
    private HashMap reverseMap;

    /**
     * Private constructor, since we want to implement Singleton pattern.
     */
    private SettingsKeyMapper() {
        forwardMap = new HashMap();
        reverseMap = new HashMap();
        // AdvancedSipSettings
        map("AdvancedSip.T1", "AdvancedSipSettings.T1");
        map("AdvancedSip.T2", "AdvancedSipSettings.T2");
        map("AdvancedSip.T4", "AdvancedSipSettings.T4");
        map("AdvancedSip.TD", "AdvancedSipSettings.TD");
       
        // App Settings
        map("Application.801Replacement", "ApplicationSettings.m801Replacement");
        // A null internal key makes this field name resolve to the marker string, for example "*
        // NOT MAPPED * Application.AutoStart", rather than to null.
        map("Application.AutoStart", null);
        map("Application.CustomerService", "ApplicationSettings.mCustomerService");
        map("Application.CustomerServiceEmail", "ApplicationSettings.customerServiceEmail");
        map("Application.DefaultVolume", null);
        map("Application.Language", null);                
        map("Application.ReadOnlySettings", null);
        map("Application.HistorySizeEditable", "ApplicationSettings.historySizeEditable");
        map("Application.HistorySize", "ApplicationSettings.callLogSize");
        map("Application.MessagingEnabled", "ApplicationSettings.messagingEnabled");
        map("Application.PinProtection", "ApplicationSettings.pinProtection");        
        map("Application.PinProtectionEditable", "ApplicationSettings.pinProtectionEditable");
        map("Application.PinCaching", "ApplicationSettings.pinCaching");
        map("Application.PinMaxRetries", "ApplicationSettings.pinMaxRetries");
        map("Application.PinLockTime", "ApplicationSettings.pinLockTime");
               
        // Audio settings
        map("Audio.AudioCodec", null);
        map("Audio.CallQualityWindowSize", null);
        map("Audio.DelayBad", "AudioSettings.mDelayBad");
        map("Audio.DelayGood", "AudioSettings.mDelayGood");
        map("Audio.DiscardedBad", "AudioSettings.mDiscardedBad");
        map("Audio.DiscardedGood", "AudioSettings.mDiscardedGood");
        map("Audio.EmptyBad", "AudioSettings.mEmptyBad");
        map("Audio.EmptyGood", "AudioSettings.mEmptyGood");
        map("Audio.JBInitialPrefetchDelay", "AudioSettings.mJBInitialPrefetchDelay");
        map("Audio.JBMaxPrefetchDelay", "AudioSettings.mJBMaxPrefetchDelay");
        map("Audio.JBMinPrefetchDelay", "AudioSettings.mJBMinPrefetchDelay");
        map("Audio.MaxJBSize", "AudioSettings.mMaxJBSize");
        map("Audio.PTime", "AudioSettings.mPTime");
        map("Audio.PacketsLostBad", "AudioSettings.mPacketsLostBad");
        map("Audio.PacketsLostGood", "AudioSettings.mPacketsLostGood");
        map("Audio.VadEnabled", "AudioSettings.mVadEnabled");
       
        // Call state handling settings
        map("CallStateHandling.ConnectingTimeout", "CallStateHandlingSettings.mConnectingTimeout");
        map("CallStateHandling.DialingTimeout", "CallStateHandlingSettings.mDialingTimeout");
        map("CallStateHandling.DisconnectingTimeout", "CallStateHandlingSettings.mDisconnectingTimeout");
        map("CallStateHandling.RingingTimeout", "CallStateHandlingSettings.mRingingTimeout");
        map("CallStateHandling.SecuringTimeout", "CallStateHandlingSettings.mSecuringTimeout");

        // Connection settings
        map("Connection.MaxReconnects", "ConnectionSettings.mMaxReconnects");
        map("Connection.NetworkPreference", null); 
        map("Connection.ReRegFrequency", "ConnectionSettings.mReRegFrequency");
        map("Connection.RegTimeout", "ConnectionSettings.mRegTimeout");
        map("Connection.RtpErrorInterval", "ConnectionSettings.mRtpErrorInterval");
        map("Connection.RtpErrorRatio", "ConnectionSettings.mRtpErrorRadio");
        map("Connection.RtpTrafficTimeout", "ConnectionSettings.mRtpTrafficTimeout");
        map("Connection.SipKeepAlive", "ConnectionSettings.mSipKeepAlive");
        map("Connection.TlsTimeout", "ConnectionSettings.mTlsTimeout");

        // License
        map("License.ActivationCode", "LicenseSettings.initialActivationLicenseCode");        
        map("License.WebServiceURI", "LicenseSettings.mServerUrl");
      
        // Logging settings
        map("Logging.Level", "LoggingSettings.level");
        map("Logging.Logging", "LoggingSettings.mLogging");

        // SIP Account settings
        map("SipAccount.ObfuscationKey", "SipAccountSettings.mObfuscationKey");
        map("SipAccount.Password", "SipAccountSettings.mPassword");
        map("SipAccount.ProxyIp", "SipAccountSettings.mProxyIp");
        map("SipAccount.ProxyPort", "SipAccountSettings.mProxyPort");
        map("SipAccount.ProxyProtocol", "SipAccountSettings.mProxyProtocol");
        map("SipAccount.Realm", "SipAccountSettings.mRealm");
        map("SipAccount.RtpLocalPort", "SipAccountSettings.mRtpLocalPort");
        map("SipAccount.SipLocalPort", "SipAccountSettings.mSipLocalPort");
        map("SipAccount.SipProtocol", "SipAccountSettings.mSipProtocol");
        map("SipAccount.SipServerIp", "SipAccountSettings.mSipServerIp");
        map("SipAccount.SipServerSecurePort", "SipAccountSettings.mSipServerPort");
        map("SipAccount.TlsSecurityPolicy", "SipAccountSettings.mTlsSecurityPolicy");
        map("SipAccount.UseObfuscation", "SipAccountSettings.mUseObfuscation");
        map("SipAccount.UseProxy", "SipAccountSettings.mUseProxy");
        map("SipAccount.UserName", "SipAccountSettings.mUserName");        
        map("SipAccount.ZrtpMasquerading", "SipAccountSettings.mZrtpMasquerading");        
        
        // Messaging keys are identical on both sides, so the lookup returns the field name itself.
        map("Messaging.ReadNotificationEnabled", "Messaging.ReadNotificationEnabled");
        map("Messaging.ReadNotificationEditable", "Messaging.ReadNotificationEditable");
        
        // internal keys with no settings field
        map(null, "ApplicationSettings.mSecurePrefix");
        map(null, "ApplicationSettings.callLogSize");
        map(null, "ApplicationSettings.readOnlySettings");
        map(null, "AudioSettings.mAmrCodecRemap");
        map(null, "AudioSettings.mAudioCodec");
        map(null, "AudioSettings.mCallQualityWindowSize");
        map(null, "AudioSettings.mMaxSendBufferSize");
        map(null, "AudioSettings.mPingThreshold");
        map(null, "AudioSettings.mSamplingFrequency");
        map(null, "AudioSettings.senderQueueSleep");
        map(null, "ConnectionSettings.mGprsCutting");
        map(null, "ConnectionSettings.mGprsCuttingFrequency");
        map(null, "ConnectionSettings.mGprsCuttingRatio");
        map(null, "ConnectionSettings.mGprsThreshold1");
        map(null, "ConnectionSettings.mGprsThreshold2");
        map(null, "ConnectionSettings.registerExpire");
    }

    /**
     * Maps a settings field name to an internal key; a missing side is recorded as not mapped.
     * @param cstaKey settings field name
     * @param fmKey internal key
     */
    private void map(String cstaKey, String fmKey) {
        // A call with both sides null adds nothing.
        if (cstaKey == null && fmKey == null) {
            return;
        }
        // A full pair goes into both maps; a name repeated on either side overwrites that map's
        // earlier entry.
        if (cstaKey != null && fmKey != null) {
            forwardMap.put(cstaKey, fmKey);
            reverseMap.put(fmKey, cstaKey);
        }
        if (cstaKey == null && fmKey != null) {
            // The marker embeds the key itself, for example "* NOT MAPPED *
            // AudioSettings.mAudioCodec".
            reverseMap.put(fmKey, "* NOT MAPPED * " + fmKey);
        }
        if (cstaKey != null && fmKey == null) {
            forwardMap.put(cstaKey, "* NOT MAPPED * " + cstaKey);
        }
    }

    /**
     * Returns the internal key, given a settings field name.
     * @param cstaKey settings field name
     * @return internal key
     */
    public static String getMappedName(String cstaKey) {
            // Returns the internal key, the marker string for a field listed without one, or null
            // for a name never passed to map. The match is exact: "audio.ptime" returns null,
            // while "Audio.PTime" gives AudioSettings.mPTime.
            return (String) keyMapper.forwardMap.get(cstaKey);
    }
}
