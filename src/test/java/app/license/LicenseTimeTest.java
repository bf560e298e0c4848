package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Licence validity times: UTC "yyyyMMddHHmmss" or "*" for forever, with 15 s of tolerance to the server clock. */
public class LicenseTimeTest {

    private static final long NOON_UTC = 1767268800000L; // 2026-01-01 12:00:00 UTC

    @Test
    public void parsesUtcTimeAndAllowsFifteenSeconds() throws Exception {
        LicenseTime time = new LicenseTime("20260101120000");
        assertEquals(NOON_UTC / 1000, time.getTimestamp() / 1000);

        assertTrue(time.isStillValid(NOON_UTC + 14000));
        assertFalse(time.isStillValid(NOON_UTC + 16000));
        assertTrue(time.isNotTooFarAhead(NOON_UTC - 14000));
        assertFalse(time.isNotTooFarAhead(NOON_UTC - 16000));
    }

    @Test
    public void starMeansForever() throws Exception {
        LicenseTime forever = new LicenseTime("*");
        assertTrue(forever.isStillValid(Long.MAX_VALUE));
        assertTrue(forever.isNotTooFarAhead(0));
        assertEquals("FOREVER", forever.toString());
    }

    @Test(expected = NumberFormatException.class)
    public void malformedTimeIsRefused() throws Exception {
        new LicenseTime("2026-01-01T12:00");
    }
}
