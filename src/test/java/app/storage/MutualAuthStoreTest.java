package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ServerUrls;
import app.core.CertificateSubject;

/** The provisioning data of mutual TLS, kept in its own database. */
@RunWith(RobolectricTestRunner.class)
public class MutualAuthStoreTest {

    @Test
    public void aPerUserCertificateIsNamedAfterTheUserAndTheServer() {
        ServerUrls.setWebServiceUri("https://pbx.example.test:8443/services/");
        MutualAuthDatabase store = MutualAuthDatabase.getInstance();
        store.init(RuntimeEnvironment.getApplication());
        String[] fields = new String[26];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = "field" + i;
        }
        fields[0] = "alice";
        fields[9] = "true";
        fields[14] = "user";
        store.saveMutualAuthData(fields);

        CertificateSubject subject = store.getMutualAuthData();
        assertEquals("alice", subject.getCommonName());
        assertEquals("alice.pbx.example.test", subject.getNickname());
        assertTrue(subject.isEnabled());
        assertEquals("field4", subject.getLocality());
        store.clear();
        assertNull(store.getMutualAuthData());
    }
}
