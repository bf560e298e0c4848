/*
 * Applies a provisioning registry to the app's stored settings, one key at a time.
 * consumeSettings2 walks a fixed list of registry keys. For each key it gets the current value
 * from AppPreferences or a settings getter, passes both to a typed reader, and stores the result
 * only when the reader does not return its "nothing to apply" sentinel. The int readers use -1 as
 * that sentinel, and the Boolean, Byte and String readers use null. A missing key gives the
 * sentinel, and so does an unchanged value for every reader except readIntSetting. A counter of
 * applied keys decides at the end whether the user sees a toast.
 */
package app.settings;

import app.call.audio.AppSecurityController;
import app.config.DateStore;
import app.config.ConnectionSettings;
import app.config.FrameUtil;
import app.config.LoggingSettings;
import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.log.Log2;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

/**
 * Holds only static methods and keeps no fields of its own.
 */
public final class SettingsProvisioner {

	/**
	 * Each block follows the same order: read the old value, ask a reader whether the registry
	 * holds a value to apply, and on a non-sentinel result persist it and bump the counter. A
	 * missing or unchanged key skips only its own block. The readers catch only
	 * IllegalArgumentException, and only the password block catches anything wider, so any other
	 * exception aborts the remaining blocks and the final toast.
	 */
	public static void consumeSettings2( final SettingsRegistry registry )
	{
		// A null registry is only logged, so nothing is written and no toast is shown.
		if (registry == null)
		{
			Log2.logAt( Log2.infoLevel, "consumeSettings() called when settings == null" );
			return;
		}

		// The settings manager supplies the password holder through getConfig().getSipAccount().
		// Most other old values come from static getters or straight from AppPreferences.
		ServerUrls appContext = AppPreferences.getInstance().getSettingsManager();
		ConnectionSettings url = appContext.getConfig().getConnectionSettings();

		//Number of settings that changed
		int mLogCount = 0;

		appContext.getConfig().getSipAccount();
		// The unchanged check compares against SipAccountSettings.getSipServerIp(), while the new
		// value goes to the preferences key below. A null result means the key was missing or
		// equal to that old value.
		String n = readStringSetting( registry, "SipAccount.SipServerIp", SipAccountSettings.getSipServerIp());
		if ( n != null )
		{
			appContext.getConfig().getSipAccount();
			// AppPreferences.put takes the value first and the key second. getInt takes the
			// default first, while getBoolean and getString take the key first. Keep these orders
			// when adding a block.
			AppPreferences.getInstance().put(n, "SipAccountSettings.mSipServerIp");
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		// Ports go through the unsigned-short reader. For example, a provisioned 5061 against an
		// old 5060 returns 5061 and is applied, while a provisioned 5060 returns -1 and the block
		// is skipped.
		int mb = readIntSettingFromLong( registry, "SipAccount.SipServerSecurePort", SipAccountSettings.getSipServerPort());
		if ( mb != -1 )
		{
			appContext.getConfig().getSipAccount();
			// Unlike most keys, this one is written through the static setter rather than a
			// preferences key.
			SipAccountSettings.setSipServerPort(mb);
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		String mUserName = readStringSetting( registry, "SipAccount.UserName", SipAccountSettings.getUserName() );
		if ( mUserName != null )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put( mUserName, "SipAccountSettings.mUserName");
			mLogCount++;
		}


		try {
			// Passing false keeps the password out of the log; a change logs only the key name
			// followed by "changed".
			String mPassword = readStringSetting( registry, "SipAccount.Password",  appContext.getConfig().getSipAccount().getPassword(), false);
			if ( mPassword != null )
			{
				appContext.getConfig().getSipAccount().setPassword( mPassword );
				mLogCount++;
			}
		}
		catch (Exception e)
		{
			// Any exception from reading the old password or storing the new one goes to the
			// crypto error popup and is swallowed. The counter is then not bumped, and the
			// remaining keys are still processed.
			AppSecurityController.getInstance().showCryptoErrorPopup(e);

		}

		appContext.getConfig().getSipAccount();
		// The stored flag defaults to true when no preference exists yet, and that default is what
		// a provisioned value is compared with.
		Boolean b0 = readBooleanSetting( registry, "SipAccount.UseObfuscation", AppPreferences.getInstance().getBoolean("SipAccountSettings.mUseObfuscation", true ));
		if ( b0 != null )
		{
			mLogCount++;
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(b0, "SipAccountSettings.mUseObfuscation" );
		}

		appContext.getConfig().getSipAccount();
		// The stored int is narrowed to a byte so it can be compared with the byte the reader
		// produces; only its low 8 bits take part in the comparison.
		Byte b1 = readByteSetting( registry, "SipAccount.ObfuscationKey", (byte)AppPreferences.getInstance().getInt(9, "SipAccountSettings.mObfuscationKey"));
		if ( b1 != null )
		{
			mLogCount++;
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(b1, "SipAccountSettings.mObfuscationKey");
		}

		appContext.getConfig().getSipAccount();
		Boolean b4 = readBooleanSetting( registry, "SipAccount.UseProxy", AppPreferences.getInstance().getBoolean("SipAccountSettings.mUseProxy", false));
		if ( b4 != null )
		{
			mLogCount++;
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(b4, "SipAccountSettings.mUseProxy");
		}

		appContext.getConfig().getSipAccount();
		String n5 = readStringSetting( registry, "SipAccount.ProxyIp", AppPreferences.getInstance().getString("SipAccountSettings.mProxyIp", ""));
		if ( n5 != null )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(n5, "SipAccountSettings.mProxyIp");
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		// The old proxy port comes from SipAccountSettings.getProxyPort(), while the new one is
		// saved under the mProxyPort preference key.
		int mo = readIntSettingFromLong( registry, "SipAccount.ProxySecurePort", SipAccountSettings.getProxyPort());
		if ( mo != -1 )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(mo, "SipAccountSettings.mProxyPort");
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		// Unlike the other int readers, readIntSetting returns the provisioned value even when it
		// matches the old one. A present key is therefore stored and counted whenever its value is
		// not -1; for example, an old 2 and a provisioned 2 still give mn = 2.
		int mn = readIntSetting( registry, "SipAccount.ProxyProtocol", AppPreferences.getInstance().getInt(2, "SipAccountSettings.mProxyProtocol"));
		if ( mn != -1 )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(mn, "SipAccountSettings.mProxyProtocol");
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		String n6 = readStringSetting( registry, "SipAccount.VirtualPhoneNumber", SipAccountSettings.getVirtualPhoneNumber());
		if ( n6 != null )
		{
			mLogCount++;
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(n6, "SipAccountSettings.virtualPhoneNumber");
		}

		appContext.getConfig().getAudio();
		// The old packet time comes from FrameUtil, but the new one is written to the
		// AudioSettings.mPTime preference.
		int mp7 = readIntSettingFromLong(registry, "Audio.PTime", FrameUtil.getPacketTime());
		if ( mp7 != -1 )
		{
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(mp7, "AudioSettings.mPTime");
			mLogCount++;
		}

		appContext.getSipSettings();
		// When no customer service number is stored yet, the old value falls back to the app's
		// string resource, so provisioning that same text counts as unchanged.
		String n8 = readStringSetting( registry, "Application.CustomerService", AppPreferences.getInstance().getString("ApplicationSettings.mCustomerService", PrivateDroidApplication.getContext().getString(R.string.QTN_DEFAULT_CUSTOMER_SERVICE_NUMBER)));
		if ( n8 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(n8, "ApplicationSettings.mCustomerService");
		}

		appContext.getSipSettings();
		String n9 = readStringSetting( registry, "Application.CustomerServiceEmail", SipSettingsHelper.getCustomerServiceEmail());

		if ( n9 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(n9, "ApplicationSettings.customerServiceEmail");
		}

		appContext.getSipSettings();
		Boolean b9 = readBooleanSetting( registry, "Application.ReadOnlySettings", AppPreferences.getInstance().getBoolean("ApplicationSettings.readOnlySettings",false) );

		if ( b9 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(b9, "ApplicationSettings.readOnlySettings");
		}

		appContext.getSipSettings();
		Boolean b91 = readBooleanSetting( registry, "Application.HistorySizeEditable", AppPreferences.getInstance().getBoolean("ApplicationSettings.historySizeEditable",true) );
		if ( b91 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(b91, "ApplicationSettings.historySizeEditable");
		}

		appContext.getSipSettings();
		// b92 alone cannot tell a missing key from a provisioned -1, because readIntSetting
		// returns -1 for both; the lookup below decides instead.
		int  b92 = readIntSetting( registry, "Application.HistorySize", SipSettingsHelper.getCallLogSize() );
		try
		{
			// This second lookup is made only for its exception. When the key is absent it throws
			// IllegalArgumentException and the setter and counter are skipped; otherwise b92 is
			// applied even if it equals the current size.
			registry.getIntSetting( "Application.HistorySize" );
			appContext.getSipSettings();
			SipSettingsHelper.setCallLogSize(b92);
			mLogCount++;
		}
		catch ( IllegalArgumentException e )
		{
			// not in the provisioning file: the size stays
		}

		appContext.getSipSettings();
		Boolean b96 = readBooleanSetting( registry, "Application.MessagingEnabled", SipSettingsHelper.isMessagingEnabled());
		if ( b96 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(b96, "ApplicationSettings.messagingEnabled");
		}

		appContext.getConfig().getLogging();
		Boolean b99 = readBooleanSetting( registry, "Logging.Logging", LoggingSettings.getDefaultLogging() );
		if ( b99 != null )
		{
			mLogCount++;
			appContext.getConfig().getLogging();
			AppPreferences.getInstance().put(b99, "LoggingSettings.mLogging");
		}

		appContext.getConfig().getLogging();
		int ob99 = readIntSetting( registry, "Logging.Level", LoggingSettings.getDefaultLevel());
		if ( ob99 != -1)
		{
			appContext.getConfig().getLogging();
			AppPreferences.getInstance().put(ob99, "LoggingSettings.level");
			mLogCount++;
		}

		appContext.getDateStore();
		// The activation code is read with value logging turned off, as the password is.
		String n10 = readStringSetting( registry, "License.ActivationCode", DateStore.getActivationCode(), false);
		if ( n10 != null )
		{
			mLogCount++;
			appContext.getDateStore();
			AppPreferences.getInstance().put(n10, "LicenseSettings.initialActivationLicenseCode");
		}

		// The old value is ServerUrls.getBaseUrl(), and what gets stored is built from the
		// provisioned text rather than being that text itself.
		String n11 = readStringSetting( registry, "License.WebServiceURI", ServerUrls.getBaseUrl());
		if ( n11 != null )
		{
			mLogCount++;
			StringBuffer sb = new StringBuffer(n11);
			// The services segment is appended with exactly one slash between it and the base. For
			// example, "host/app" becomes "host/app/services/", and "host/app/" also becomes
			// "host/app/services/".
			if(!n11.endsWith("/"))
				ServerUrls.setWebServiceUri(sb.append("/services/").toString());
			else
				ServerUrls.setWebServiceUri(sb.append("services/").toString());
		}

		appContext.getSipSettings();
		Boolean b11 = readBooleanSetting( registry, "Application.PinProtection", SipSettingsHelper.isMandatoryPinProtection());
		if ( b11 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(b11, "ApplicationSettings.mandatoryPinProtection");
		}

		appContext.getSipSettings();
		Boolean b111 = readBooleanSetting( registry, "Application.PinProtectionEditable",
				AppPreferences.getInstance().getBoolean("ApplicationSettings.userCanEnableDisablePin", true ));
		if ( b111 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(b111, "ApplicationSettings.userCanEnableDisablePin");
		}

		appContext.getSipSettings();
		// PIN caching, retries and lock time use the unsigned-short reader. They are written only
		// when they differ from the stored value, or from its default (600 and 5 here) when
		// nothing is stored.
		int d112 = readIntSettingFromLong(registry, "Application.PinCaching",
				AppPreferences.getInstance().getInt(600, "ApplicationSettings.pinCaching"));
		if ( d112 != -1 )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(d112, "ApplicationSettings.pinCaching");
		}

		appContext.getSipSettings();
		int d113 = readIntSettingFromLong( registry, "Application.PinMaxRetries",
				AppPreferences.getInstance().getInt(5, "ApplicationSettings.pinMaxRetries"));
		if ( d113 != -1 )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(d113, "ApplicationSettings.pinMaxRetries");
		}

		appContext.getSipSettings();
		int d1132 = readIntSettingFromLong(registry, "Application.PinLockTime", SipSettingsHelper.getPinLockTime());
		if ( d1132 != -1 )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(d1132, "ApplicationSettings.pinLockTime");
		}

		appContext.getSipSettings();
		Boolean b12 = readBooleanSetting( registry, "Messaging.ReadNotificationEnabled", AppPreferences.getInstance().getBoolean("ApplicationSettings.messagingReadNotificationEnabled", true));
		if ( b12 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(b12, "ApplicationSettings.messagingReadNotificationEnabled");
		}

		appContext.getSipSettings();
		Boolean b13 = readBooleanSetting( registry, "Messaging.ReadNotificationEditable",
				AppPreferences.getInstance().getBoolean("ApplicationSettings.messagingReadNotificationEditable", true));
		if ( b13 != null )
		{
			mLogCount++;
			appContext.getSipSettings();
			AppPreferences.getInstance().put(b13, "ApplicationSettings.messagingReadNotificationEditable");
		}
		// This block calls no settings manager getter. The volume's old value is the stored int
		// narrowed to a byte, defaulting to 70 when unset.
		Byte b14 = readByteSetting( registry, "Application.DefaultVolume", (byte)AppPreferences.getInstance().getInt(70, "Settings.mDefaultVolume"));
		if ( b14 != null )
		{
			// The Byte is widened back to int before storing, so the preference keeps its int
			// type; values from 0 to 127 come back unchanged, so 70 stays 70.
			AppPreferences.getInstance().put((int)b14, "Settings.mDefaultVolume");
			mLogCount++;
		}

		appContext.getConfig().getAdvancedSip();
		// These values use the unsigned-int reader. Each default here is what the stored
		// preference falls back to, and so what a provisioned value must differ from to be
		// written; for example, an unset T1 with a provisioned 3000 is skipped.
		int d5 = readIntSettingFromE( registry, "AdvancedSip.T1", AppPreferences.getInstance().getInt(3000, "AdvancedSipSettings.T1"));
		if ( d5 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAdvancedSip();
			AppPreferences.getInstance().put(d5, "AdvancedSipSettings.T1");
		}

		appContext.getConfig().getAdvancedSip();
		int d6 = readIntSettingFromE( registry, "AdvancedSip.T2", AppPreferences.getInstance().getInt(16000, "AdvancedSipSettings.T2"));
		if ( d6 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAdvancedSip();
			AppPreferences.getInstance().put(d6, "AdvancedSipSettings.T2");
		}

		appContext.getConfig().getAdvancedSip();
		int d7 = readIntSettingFromE( registry, "AdvancedSip.T4", AppPreferences.getInstance().getInt(17000, "AdvancedSipSettings.T4"));
		if ( d7 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAdvancedSip();
			AppPreferences.getInstance().put(d7, "AdvancedSipSettings.T4");
		}

		appContext.getConfig().getAdvancedSip();
		int d8 = readIntSettingFromE( registry, "AdvancedSip.TD", AppPreferences.getInstance().getInt(90000, "AdvancedSipSettings.TD"));
		if ( d8 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAdvancedSip();
			AppPreferences.getInstance().put(d8, "AdvancedSipSettings.TD");
		}

		appContext.getConfig().getAudio();
		// The codec goes through readIntSetting, so a present key is written even when it equals
		// the stored codec.
		int audio_value_codec = readIntSetting( registry, "Audio.AudioCodec", AppPreferences.getInstance().getInt(0, "AudioSettings.mAudioCodec"));
		if ( audio_value_codec != -1 )
		{
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(audio_value_codec, "AudioSettings.mAudioCodec");
			mLogCount++;
		}

		appContext.getConfig().getAudio();
		Boolean b101 = readBooleanSetting( registry, "Audio.VadEnabled", AppPreferences.getInstance().getBoolean("AudioSettings.mVadEnabled", false));
		if ( b101 != null )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(b101, "AudioSettings.mVadEnabled");
		}

		appContext.getConfig().getAudio();
		int d102 = readIntSettingFromE( registry, "Audio.MaxJBSize", AppPreferences.getInstance().getInt(2500, "AudioSettings.mMaxJBSize"));
		if ( d102 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d102, "AudioSettings.mMaxJBSize");
		}

		appContext.getConfig().getAudio();
		int d103 = readIntSettingFromE( registry, "Audio.JBInitialPrefetchDelay",
				AppPreferences.getInstance().getInt(150, "AudioSettings.mJBInitialPrefetchDelay"));
		if ( d103 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d103, "AudioSettings.mJBInitialPrefetchDelay");
		}

		appContext.getConfig().getAudio();
		int d104 = readIntSettingFromE( registry, "Audio.JBMinPrefetchDelay",
				AppPreferences.getInstance().getInt(60, "AudioSettings.mJBMinPrefetchDelay"));
		if ( d104 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d104, "AudioSettings.mJBMinPrefetchDelay");
		}

		appContext.getConfig().getAudio();
		int d105 = readIntSettingFromE( registry, "Audio.JBMaxPrefetchDelay",
				AppPreferences.getInstance().getInt(240, "AudioSettings.mJBMaxPrefetchDelay"));
		if ( d105 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d105, "AudioSettings.mJBMaxPrefetchDelay");
		}

		appContext.getConfig().getAudio();
		// The old window size comes from FrameUtil.getDefaultCallQualityWindowSize() rather than
		// from the preference written below.
		int d106 = readIntSettingFromE( registry, "Audio.CallQualityWindowSize", FrameUtil.getDefaultCallQualityWindowSize());
		if ( d106 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d106, "AudioSettings.mCallQualityWindowSize");
		}

		appContext.getConfig().getAudio();
		int d12 = readIntSettingFromE( registry, "Audio.PacketsLostGood", AppPreferences.getInstance().getInt(0, "AudioSettings.mPacketsLostGood"));
		if ( d12 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d12, "AudioSettings.mPacketsLostGood");
		}

		appContext.getConfig().getAudio();
		int d13 = readIntSettingFromE( registry, "Audio.PacketsLostBad", AppPreferences.getInstance().getInt(10, "AudioSettings.mPacketsLostBad"));
		if ( d13 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d13, "AudioSettings.mPacketsLostBad");
		}

		appContext.getConfig().getAudio();
		int d14 = readIntSettingFromE( registry, "Audio.DelayGood", AppPreferences.getInstance().getInt(200, "AudioSettings.mDelayGood"));
		if ( d14 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d14, "AudioSettings.mDelayGood");
		}

		appContext.getConfig().getAudio();
		int d15 = readIntSettingFromE( registry, "Audio.DelayBad", AppPreferences.getInstance().getInt(600, "AudioSettings.mDelayBad"));
		if ( d15 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d15, "AudioSettings.mDelayBad");
		}

		appContext.getConfig().getAudio();
		int d16 = readIntSettingFromE( registry, "Audio.EmptyGood", AppPreferences.getInstance().getInt(10, "AudioSettings.mEmptyGood"));
		if ( d16 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d16, "AudioSettings.mEmptyGood");
		}

		appContext.getConfig().getAudio();
		int d17 = readIntSettingFromE( registry, "Audio.EmptyBad", AppPreferences.getInstance().getInt(30, "AudioSettings.mEmptyBad"));
		if ( d17 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d17, "AudioSettings.mEmptyBad");
		}

		appContext.getConfig().getAudio();
		int d18 = readIntSettingFromE( registry, "Audio.DiscardedGood", AppPreferences.getInstance().getInt(20, "AudioSettings.mDiscardedGood"));
		if ( d18 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d18, "AudioSettings.mDiscardedGood");
		}

		appContext.getConfig().getAudio();
		int d19 = readIntSettingFromE( registry, "Audio.DiscardedBad", AppPreferences.getInstance().getInt(40, "AudioSettings.mDiscardedBad"));
		if ( d19 != -1 )
		{
			mLogCount++;
			appContext.getConfig().getAudio();
			AppPreferences.getInstance().put(d19, "AudioSettings.mDiscardedBad");
		}

		appContext.getConfig().getSipAccount();
		// SIP protocol, like proxy protocol, goes through readIntSetting and is stored whenever
		// the key is present with a value other than -1.
		int d20 = readIntSetting( registry, "SipAccount.SipProtocol", AppPreferences.getInstance().getInt(2, "SipAccountSettings.mSipProtocol"));
		if ( d20 != -1 )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(d20, "SipAccountSettings.mSipProtocol");
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		String realm = readStringSetting(registry, "SipAccount.Realm", SipAccountSettings.getRealm());
		if ( realm != null )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(realm, "SipAccountSettings.mRealm");
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		Boolean b21 = readBooleanSetting(registry, "SipAccount.ZrtpMasquerading",
				AppPreferences.getInstance().getBoolean("SipAccountSettings.mZrtpMasquerading", false));
		if ( b21 != null )
		{
			mLogCount++;
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(b21, "SipAccountSettings.mZrtpMasquerading");
		}

		appContext.getConfig().getSipAccount();
		// A stored or default 0 for a local port is an ordinary old value. A provisioned 0 then
		// matches it and is skipped; only the sentinel -1 is special.
		int d22 = readIntSettingFromLong(registry, "SipAccount.SipLocalPort",
				AppPreferences.getInstance().getInt(4000, "SipAccountSettings.mSipLocalPort"));
		if ( d22 != -1 )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(d22, "SipAccountSettings.mSipLocalPort");
			mLogCount++;
		}

		appContext.getConfig().getSipAccount();
		int d23 = readIntSettingFromLong(registry, "SipAccount.RtpLocalPort",
				AppPreferences.getInstance().getInt(0, "SipAccountSettings.mRtpLocalPort"));
		if ( d23 != -1 )
		{
			appContext.getConfig().getSipAccount();
			AppPreferences.getInstance().put(d23, "SipAccountSettings.mRtpLocalPort");
			mLogCount++;
		}

		// The call-state timeouts below share one pattern: stored value or default as the old
		// value, the unsigned-short reader, and a write on change. Each preference key is both
		// read and written here.
		appContext.getConfig().getCallStateHandlingSettings();
		int d2131 = readIntSettingFromLong( registry, "CallStateHandling.DialingTimeout",
				AppPreferences.getInstance().getInt(120, "CallStateHandlingSettings.mDialingTimeout"));
		if ( d2131 != -1 )
		{
			AppPreferences.getInstance().put(d2131, "CallStateHandlingSettings.mDialingTimeout");
			mLogCount++;
		}
		int d2132 = readIntSettingFromLong( registry, "CallStateHandling.RingingTimeout",
				AppPreferences.getInstance().getInt(120, "CallStateHandlingSettings.mRingingTimeout"));
		if ( d2132 != -1 )
		{
			AppPreferences.getInstance().put(d2132, "CallStateHandlingSettings.mRingingTimeout");
			mLogCount++;
		}

		int d2133 = readIntSettingFromLong( registry, "CallStateHandling.ConnectingTimeout",
				AppPreferences.getInstance().getInt(30, "CallStateHandlingSettings.mConnectingTimeout"));
		if ( d2133 != -1 )
		{
			AppPreferences.getInstance().put(d2133, "CallStateHandlingSettings.mConnectingTimeout");
			mLogCount++;
		}

		int d2134 = readIntSettingFromLong( registry, "CallStateHandling.SecuringTimeout",
				AppPreferences.getInstance().getInt(90, "CallStateHandlingSettings.mSecuringTimeout"));
		if ( d2134 != -1 )
		{
			AppPreferences.getInstance().put(d2134, "CallStateHandlingSettings.mSecuringTimeout");
			mLogCount++;
		}

		int d2135 = readIntSettingFromLong( registry, "CallStateHandling.DisconnectingTimeout",
				AppPreferences.getInstance().getInt(10, "CallStateHandlingSettings.mDisconnectingTimeout"));
		if ( d2135 != -1)
		{
			AppPreferences.getInstance().put(d2135, "CallStateHandlingSettings.mDisconnectingTimeout");
			mLogCount++;
		}

		// For this key, and for the TLS and RTP traffic timeouts, the old value comes from a
		// ConnectionSettings getter rather than from the stored preference.
		int d31 = readIntSettingFromLong(registry, "Connection.ReRegFrequency", ConnectionSettings.getReRegFrequency());
		if ( d31 != -1 )
		{
			AppPreferences.getInstance().put(d31, "ConnectionSettings.mReRegFrequency");
			mLogCount++;
		}

		int d32 = readIntSettingFromLong( registry, "Connection.RegTimeout",
				AppPreferences.getInstance().getInt(540, "ConnectionSettings.mRegTimeout"));
		if ( d32 != -1 )
		{
			AppPreferences.getInstance().put(d32, "ConnectionSettings.mRegTimeout");
			mLogCount++;
		}

		int d34 = readIntSettingFromLong( registry, "Connection.TlsTimeout",  ConnectionSettings.getTimeoutSeconds());
		if ( d34 != -1 )
		{
			AppPreferences.getInstance().put(d34, "ConnectionSettings.mTlsTimeout");
			mLogCount++;
		}
		int d35 = readIntSettingFromLong( registry, "Connection.MaxReconnects",
				AppPreferences.getInstance().getInt(3, "ConnectionSettings.mMaxReconnects"));
		if ( d35 != -1 )
		{
			AppPreferences.getInstance().put(d35, "ConnectionSettings.mMaxReconnects");
			mLogCount++;
		}
		int d36 = readIntSettingFromLong( registry, "Connection.RtpTrafficTimeout",  ConnectionSettings.getRtpTrafficTimeout());
		if ( d36 != -1 )
		{
			// The RTP traffic timeout is written through the static setter, not a preferences key.
			ConnectionSettings.setRtpTrafficTimeout(d36);
			mLogCount++;
		}
		int d40 = readIntSettingFromLong( registry, "Connection.RtpErrorRatio",
				AppPreferences.getInstance().getInt(50, "ConnectionSettings.mRtpErrorRadio"));
		if ( d40 != -1 )
		{
			AppPreferences.getInstance().put(d40, "ConnectionSettings.mRtpErrorRadio");
			mLogCount++;
		}
		int d41 = readIntSettingFromLong( registry, "Connection.RtpErrorInterval",
				AppPreferences.getInstance().getInt(5, "ConnectionSettings.mRtpErrorInterval"));
		if ( d41 != -1 )
		{
			AppPreferences.getInstance().put(d41, "ConnectionSettings.mRtpErrorInterval");
			mLogCount++;
		}

		appContext.getSipSettings();
		// This is the last key; after it the counter holds the number of keys that were applied.
		Boolean b42 = readBooleanSetting( registry, "Application.RemoteAddressBookEnabled", SipSettingsHelper.isRemoteAddressBook());
		if ( b42 != null )
		{
			mLogCount++;

			appContext.getSipSettings();
			AppPreferences.getInstance().put(b42, "ApplicationSettings.remoteAddressBook");
		}
		// Notify the user when at least one setting changed
		if ( mLogCount != 0 )
		{
			try
			{
				// Log2.start() runs inside the try, so an exception from it or from the toast
				// shows the save-failed toast instead.
				Log2.start();
				NotificationHelper.getInstance().showToastFromRes(R.string.BB_TEXT_PROVISIONING_SETTINGS_CHANGED);
				Log2.logAt( Log2.infoLevel, "Settings provisioned successfully, settings changed : " + mLogCount);
			}
			catch ( Exception e)
			{
				Log2.logError( "Error saving new settings, ", e );
				NotificationHelper.getInstance().showToastFromRes(R.string.BB_TEXT_PROVISIONING_SAVE_FAILED);
			}
		}
		else
		{
			// A registry whose keys were all missing or unchanged ends here, with no toast.
			Log2.logAt( Log2.infoLevel,  "Settings provisioned but no changes detected." );
		}

	}

	/**
	 * Returns the provisioned int, or -1 when the key is missing, because the inner catch leaves i
	 * at -1. Unchanged values are not suppressed: they are logged as unchanged at warning level
	 * and still returned, so callers store and count them again.
	 */
	private static int readIntSetting( final SettingsRegistry settings, final String field_description, final int old_value )
	{
		try {
			int i = -1;
			try {
				i = settings.getIntSetting(field_description);
			} catch (IllegalArgumentException e) {
				// Missing setting: the value stays -1
			}
			// A missing key is also compared here as -1, so it is logged as a change unless the
			// old value is itself -1; for example, a missing key with old value 2 logs "key = -1
			// (Old value: 2)" at debug level.
			if ( i != old_value )
				Log2.logAt( Log2.debugLevel, new StringBuffer(field_description).append(" = ").append(i).append(" (Old value: ").append(old_value).append(")") .toString());
			else
				Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" unchanged").toString() );
			// The value is returned even when it is unchanged
			return i;
		} catch (IllegalArgumentException e) {
			Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
			return -1;
		}
	}

	/**
	 * Reads the key as an unsigned short and narrows it to int. Returns -1 when the key is
	 * missing, when the registry yields -1, or when the value equals old_value, and returns the
	 * value itself otherwise.
	 */
	private static int readIntSettingFromLong( final SettingsRegistry settings, final String field_description, final int old_value )
	{
		int i = -1;
		try
		{
			i = (int) settings.getUnsignedShortSetting(field_description);
			// A -1 from the registry is treated like an absent key, so it never reaches the caller
			// as a real value.
			if ( i != -1 )
			{
				//We dont return the value if it is not changed
				if ( i == old_value )
				{
					i = -1;
					Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" unchanged").toString() );
				}
				else
				{
					Log2.logAt( Log2.debugLevel, new StringBuffer(field_description).append(" = ").append(i).append(" (Old value: ").append(old_value).append(")") .toString());
				}
			}
			else
				Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
		}
		catch ( IllegalArgumentException e )
		{
			Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
			i = -1;
		}

		return i;
	}

	/**
	 * Same contract as readIntSettingFromLong, but for unsigned-int keys. For example, an old 3000
	 * with a provisioned 3000 gives -1, while a provisioned 4000 gives 4000.
	 */
	private static int readIntSettingFromE( final SettingsRegistry settings, final String field_description, final int old_value )
	{
		int i = -1;

		try
		{
			i = (int) settings.getUnsignedIntSetting( field_description );

			if ( i != -1 )
			{
				//We dont return the value if it is not changed
				if ( i == old_value )
				{
					i = -1;
					Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" unchanged").toString() );
				}
				else
					Log2.logAt( Log2.debugLevel, new StringBuffer(field_description).append(" = ").append(i).append(" (Old value: ").append(old_value).append(")") .toString());
			}
			else
				Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
		}
		catch ( IllegalArgumentException e )
		{
			Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
			i= -1;
		}

		return i;
	}

	/**
	 * Returns the provisioned flag only when it differs from old_value. A missing key or an equal
	 * value both give null, so callers write only real changes.
	 */
	private static Boolean readBooleanSetting(SettingsRegistry settings, String field_description, boolean old_value)
	{
		Boolean b = null;

		try
		{
			b = settings.getBooleanSetting(field_description);

			// b is unboxed here for the comparison with the primitive old_value.
			if ( b != old_value )
				Log2.logAt( Log2.debugLevel, new StringBuffer(field_description).append(" = ").append(b).append(" (Old value: ").append(old_value).append(")") .toString());
			else
			{
				Log2.logAt( Log2.warningLevel,  field_description + " not in provisioning file" );
				b = null;
			}
		}
		catch ( IllegalArgumentException e )
		{
			Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
			b = null;
		}

		return b;
	}

	/**
	 * Reads an unsigned byte as a long and returns its low 8 bits as a Byte when they differ from
	 * old_value, else null. The comparison is byte against byte, so a provisioned 70 matches a
	 * stored 70 narrowed by the caller and gives null.
	 */
	private static Byte readByteSetting( final SettingsRegistry settings, final String field_description, final byte old_value )
	{
		Byte b = null;

		try
		{
			long mValue = settings.getUnsignedByteSetting(field_description);
			// The narrowing cast drops everything above the low 8 bits, so values from 128 to 255
			// wrap to negative bytes; for example, 200 becomes -56.
			byte g = (byte)mValue;
			if((g)== (old_value))

			{
				b = null;
				Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" unchanged").toString() );
			}
			else
			{
				b = g;
				Log2.logAt( Log2.debugLevel, new StringBuffer(field_description).append(" = ").append(b).append(" (Old value: ").append(old_value).append(")") .toString());
			}

		}
		catch ( IllegalArgumentException e )
		{
			Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
			b = null;
		}

		return b;
	}

	/**
	 * Shorthand that logs the provisioned value. Every string key except the password and the
	 * activation code uses it.
	 */
	private static String readStringSetting( SettingsRegistry settings, String field_description, String old_value )
	{
		return readStringSetting( settings, field_description, old_value, true );
	}

	/**
	 * Returns the provisioned string only when it is present and different from old_value,
	 * otherwise null. Setting logValue to false replaces the value in the log with the word
	 * "changed".
	 */
	private static String readStringSetting( SettingsRegistry settings, String field_description, String old_value, boolean logValue )
	{
		String s = null;

		try
		{
			s = settings.getStringSetting(field_description);
			// equals with a null old_value is false, so any provisioned string replaces an absent
			// old one. An empty string is compared like any other string.
			if ( s != null )
			{
				//We dont return the value if it is not changed
				if ( s.equals(old_value) )
				{
					Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" unchanged").toString() );
					s = null;
				}
				else if ( logValue )
					Log2.logAt( Log2.debugLevel, new StringBuffer(field_description).append(" = ").append(s).append(" (Old value: ").append(old_value).append(")") .toString());
				else
					Log2.logAt( Log2.debugLevel, new StringBuffer(field_description).append(" changed").toString());
			}
			else
				Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );

		}
		catch ( IllegalArgumentException e )
		{
			Log2.logAt( Log2.warningLevel,  (new StringBuilder()).append(field_description).append(" not in provisioning file").toString() );
			s = null;
		}

		return s;
	}

}
