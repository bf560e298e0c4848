/*
 * Holds a typed value object for each known settings field, keyed by the lowercased dotted name,
 * in a static table shared by all instances. The constructor registers a fresh object per field
 * (strings, booleans, ranged numbers, and enumerations with their allowed text constants),
 * replacing any left from earlier use. applySetting parses one name/value pair into its object,
 * validateAll checks the whole set afterwards, and the typed getters read values back, failing for
 * names that were never set.
 */
package app.settings;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import app.log.Log2;

public final class SettingsRegistry {
    /**
     * Static, so every instance reads and writes the same entries. register lowercases each key,
     * and every lookup does the same.
     */
    private static final Hashtable<String, SettingValue> settingsByName = new Hashtable<String, SettingValue>(90);

    public SettingsRegistry() {
        register("SipAccount.SipServerIp", new StringSetting());
        register("SipAccount.SipServerSecurePort", new UnsignedShortSetting());
        register("SipAccount.UserName", new StringSetting());
        register("SipAccount.Password", new StringSetting());
        register("SipAccount.UseObfuscation", new BooleanSetting());
        register("SipAccount.ObfuscationKey", new UnsignedByteSetting());
        register("SipAccount.UseProxy", new BooleanSetting());
        register("SipAccount.ProxyIp", new StringSetting());
        register("SipAccount.ProxySecurePort", new UnsignedShortSetting());
        // Protocol text maps to numbers: "tls" gives 2, "tcp" 0 and "udp" 1, and getIntSetting
        // returns the number.
        final EnumSetting proxyProtocol = new EnumSetting();
        proxyProtocol.addConstant(2, "tls");
        proxyProtocol.addConstant(0, "tcp");
        proxyProtocol.addConstant(1, "udp");
        register("SipAccount.ProxyProtocol", proxyProtocol);
        register("SipAccount.VirtualPhoneNumber", new StringSetting());
        register("Audio.PTime", new UnsignedShortSetting());
        register("Application.CustomerService", new StringSetting());
        register("Application.CustomerServiceEmail", new StringSetting());
        register("Application.ReadOnlySettings", new BooleanSetting());
        register("Application.HistorySizeEditable", new BooleanSetting());
        register("Application.MessagingEnabled", new BooleanSetting());
        // History size accepts only these exact strings: "-1" parses to -1, while "20" is invalid.
        final EnumSetting historySize = new EnumSetting();
        historySize.addConstant(-1, "-1");
        historySize.addConstant(10, "10");
        historySize.addConstant(25, "25");
        historySize.addConstant(50, "50");
        historySize.addConstant(100, "100");
        register("Application.HistorySize", historySize);
        register("Logging.Logging", new BooleanSetting());
        // Level names are matched exactly, so "debug" fails while "DEBUG" gives 1.
        final EnumSetting logLevel = new EnumSetting();
        logLevel.addConstant(1, "DEBUG");
        logLevel.addConstant(2, "INFO");
        logLevel.addConstant(3, "WARNING");
        logLevel.addConstant(4, "ERROR");
        register("Logging.Level", logLevel);
        register("License.ActivationCode", new StringSetting());
        register("License.WebServiceURI", new StringSetting());
        register("Application.PinProtection", new BooleanSetting());
        register("Application.PinProtectionEditable", new BooleanSetting());
        register("Application.PinCaching", new UnsignedShortSetting());
        register("Application.PinMaxRetries", new UnsignedShortSetting());
        register("Application.PinLockTime", new UnsignedShortSetting());
        register("Messaging.ReadNotificationEditable", new BooleanSetting());
        register("Messaging.ReadNotificationEnabled", new BooleanSetting());
        register("Application.DefaultVolume", new UnsignedByteSetting());
        register("AdvancedSip.T1", new UnsignedIntSetting());
        register("AdvancedSip.T2", new UnsignedIntSetting());
        register("AdvancedSip.T4", new UnsignedIntSetting());
        register("AdvancedSip.TD", new UnsignedIntSetting());
        final EnumSetting audioCodec = new EnumSetting();
        // Registering before adding the constant still works because the table holds this same
        // object; "AMR" is its only accepted value.
        register("Audio.AudioCodec", audioCodec);
        audioCodec.addConstant(0, "AMR");
        register("Audio.VadEnabled", new BooleanSetting());
        register("Audio.MaxJBSize", new UnsignedIntSetting());
        register("Audio.JBInitialPrefetchDelay", new UnsignedIntSetting());
        register("Audio.JBMinPrefetchDelay", new UnsignedIntSetting());
        register("Audio.JBMaxPrefetchDelay", new UnsignedIntSetting());
        register("Audio.CallQualityWindowSize", new UnsignedIntSetting());
        register("Audio.PacketsLostGood", new UnsignedIntSetting());
        register("Audio.PacketsLostBad", new UnsignedIntSetting());
        register("Audio.DelayGood", new UnsignedIntSetting());
        register("Audio.DelayBad", new UnsignedIntSetting());
        register("Audio.EmptyGood", new UnsignedIntSetting());
        register("Audio.EmptyBad", new UnsignedIntSetting());
        register("Audio.DiscardedGood", new UnsignedIntSetting());
        register("Audio.DiscardedBad", new UnsignedIntSetting());
        final EnumSetting sipProtocol = new EnumSetting();
        sipProtocol.addConstant(2, "tls");
        sipProtocol.addConstant(0, "tcp");
        sipProtocol.addConstant(1, "udp");
        register("SipAccount.SipProtocol", sipProtocol);
        register("SipAccount.Realm", new StringSetting());
        register("SipAccount.ZrtpMasquerading", new BooleanSetting());
        register("SipAccount.SipLocalPort", new UnsignedShortSetting());

        register("SipAccount.RtpLocalPort", new UnsignedShortSetting());

        register("CallStateHandling.DialingTimeout", new UnsignedShortSetting());
        register("CallStateHandling.RingingTimeout", new UnsignedShortSetting());
        register("CallStateHandling.ConnectingTimeout", new UnsignedShortSetting());
        register("CallStateHandling.SecuringTimeout", new UnsignedShortSetting());
        register("CallStateHandling.DisconnectingTimeout", new UnsignedShortSetting());

        // Only "mobile" (0) and "wifi" (1) are accepted.
        final EnumSetting networkPreference = new EnumSetting();
        networkPreference.addConstant(0, "mobile");
        networkPreference.addConstant(1, "wifi");

        register("Connection.NetworkPreference", networkPreference);

        register("Connection.ReRegFrequency", new UnsignedShortSetting());
        register("Connection.RegTimeout", new UnsignedShortSetting());
        register("Connection.TlsTimeout", new UnsignedShortSetting());
        register("Connection.MaxReconnects", new UnsignedShortSetting());

        register("Connection.RtpTrafficTimeout", new UnsignedShortSetting());
        register("Connection.RtpErrorRatio", new UnsignedShortSetting());
        register("Connection.RtpErrorInterval", new UnsignedShortSetting());

        register("Application.RemoteAddressBookEnabled", new BooleanSetting());
    }

    /**
     * Returns a setting object belonging to the given field name; case is ignored.
     *
     * @param fieldName Name of the field to be returned, with hierarchy inserted using dots, e.g. SipAccount.SipServerIp.
     * @return SettingValue object corresponding to the field in the registry.
     */
    static SettingValue getSetting(String fieldName) {
        // Lowercasing makes the lookup case-insensitive: "sipaccount.sipserverip" and
        // "SipAccount.SipServerIp" reach the same object.
        final Object obj = settingsByName.get(fieldName.toLowerCase(Locale.US));
        if (obj == null)
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in settings.");
        final SettingValue rv = (SettingValue) obj;
        // A field that no parse has touched is rejected with an IllegalArgumentException, so a
        // getter never returns a default for a field absent from the input.
        if (rv.seen == false)
            throw new IllegalArgumentException();
        return rv;
    }

    /**
     * Getters cast to the registered type, so asking getBooleanSetting for a string field throws
     * ClassCastException. getIntSetting serves enumerations only.
     */
    public final int getIntSetting(String fieldName) {
        return ((EnumSetting) getSetting(fieldName)).value;
    }

    /**
     * Unsigned getters return long, so the full unsigned int range up to 4294967295 fits.
     */
    public final long getUnsignedShortSetting(String fieldName) {
        return ((UnsignedShortSetting) getSetting(fieldName)).value;
    }

    public final long getUnsignedIntSetting(String fieldName) {
        return ((UnsignedIntSetting) getSetting(fieldName)).value;
    }

    public final long getUnsignedByteSetting(String fieldName) {
        return ((UnsignedByteSetting) getSetting(fieldName)).value;
    }

    public final boolean getBooleanSetting(String fieldName) {
        return ((BooleanSetting) getSetting(fieldName)).value;
    }

    public final String getStringSetting(String fieldName) {
        return ((StringSetting) getSetting(fieldName)).value;
    }

    /**
     * Returns true if every settings field that was set contains a valid value. False otherwise.
     */
    public static boolean validateAll() {
        // Fields never seen count as valid, so absent fields do not fail the set. The first field
        // that was seen but is invalid stops the walk and returns false. i counts the fields that
        // passed before it, in the Hashtable's enumeration order rather than registration order.
        final Enumeration<SettingValue> values = settingsByName.elements();
        int i = 0;
        while (values.hasMoreElements()) {
            final SettingValue value = (SettingValue) values.nextElement();
            final boolean valid = value.valid || !value.seen;
            if (!valid) {
                Log2.logAt(Log2.warningLevel, new StringBuffer("Field '").append(value).append("' ").append("is missing or not valid. Passed ").append(i).append(" valid fields.").toString());
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Apply the setting given by field name: field value pair. Field name is matched case-insensitively to an existing field and then the value is parsed.
     */
    public static void applySetting(String sFieldName, final String value) {
        sFieldName = sFieldName.toLowerCase(Locale.US);
        final Object obj = settingsByName.get(sFieldName);
        // Unknown names are logged and skipped rather than failing the parse.
        if (obj == null) {
            Log2.logAt(Log2.warningLevel, sFieldName + " is not a known settings field.");
            return;
        }
        final SettingValue field = (SettingValue) obj;
        // For numeric fields, non-numeric text throws NumberFormatException here, before the
        // validity check.
        field.parse(value);
        
        // Every parse here sets seen, so this check reduces to the field's valid flag. A rejected
        // value, such as "2" for a boolean, throws IllegalArgumentException, which stops the SAX
        // parse in SettingsParser.
        final boolean valid = field.valid || !field.seen;
        if (!valid)
            throw new IllegalArgumentException("Value '" + value + "' is not valid for field '" + sFieldName + "'");
    }

    private static void register(final String fieldName, final SettingValue fieldData) {
        // A second registration under the same lowercased name replaces the first.
        settingsByName.put(fieldName.toLowerCase(Locale.US), fieldData);
    }
}
