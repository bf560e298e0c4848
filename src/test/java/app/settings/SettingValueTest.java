package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The range and value rules of the provisioning settings' value types. */
public class SettingValueTest {

    @Test
    public void unsignedRangesAcceptOnlyTheirValues() {
        RangedLongSetting setting = new UnsignedByteSetting();
        setting.parse("255");
        assertTrue(setting.valid);
        setting.parse("256");
        assertFalse(setting.valid);
        setting.parse("-1");
        assertFalse(setting.valid);
        assertTrue(setting.seen);

        setting = new UnsignedShortSetting();
        setting.parse("65535");
        assertTrue(setting.valid);
        setting = new UnsignedIntSetting();
        setting.parse("4294967296");
        assertFalse(setting.valid);
    }

    @Test(expected = NumberFormatException.class)
    public void rangedValueMustBeANumber() {
        new UnsignedShortSetting().parse("ten");
    }

    @Test
    public void booleanTakesOnlyZeroOrOne() {
        BooleanSetting setting = new BooleanSetting();
        setting.parse("1");
        assertTrue(setting.valid && setting.value);
        setting.parse("true");
        assertFalse(setting.valid);
    }

    @Test
    public void enumKeepsValueOnUnknownNameAndRefusesDuplicates() {
        EnumSetting setting = new EnumSetting();
        setting.addConstant(0, "UDP");
        setting.addConstant(2, "TLS");
        setting.parse("TLS");
        assertTrue(setting.valid);
        setting.parse("SCTP");
        assertFalse(setting.valid);
        assertEquals(2, setting.value);
        try {
            setting.addConstant(3, "UDP");
            throw new AssertionError("duplicate name accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void keyMapperMapsFieldsAndMarksUnmapped() {
        assertEquals("SipAccountSettings.mSipServerIp", SettingsKeyMapper.getMappedName("SipAccount.SipServerIp"));
        assertEquals("* NOT MAPPED * Audio.AudioCodec", SettingsKeyMapper.getMappedName("Audio.AudioCodec"));
        assertEquals(null, SettingsKeyMapper.getMappedName("Unknown.Field"));
    }
}
