package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

/** The PKCS#10 request that mutual-TLS provisioning sends for the client certificate. */
public class CertificateRequestsTest {

    @Test
    public void requestIsSignedByTheKeyAndCarriesTheSubject() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        CertificateSubject subject = new CertificateSubject();
        subject.setNickname("nick");
        subject.setSurname("surname");
        subject.setGivenName("given");
        subject.setSerialNumber("serial");
        subject.setAddress("address");
        subject.setFax("fax");
        subject.setTitle("IT");
        subject.setCity("city");
        subject.setWebsite("site");
        subject.setCommonName("common");

        PKCS10CertificationRequest csr = CertificateRequests.createCsr(keyPair, subject);

        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(keyPair.getPublic())));
        assertEquals("nick", IETFUtils.valueToString(csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
        assertEquals("IT", IETFUtils.valueToString(csr.getSubject().getRDNs(BCStyle.C)[0].getFirst().getValue()));
        Extensions extensions = Extensions.getInstance(
                csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        assertTrue(extensions.getExtension(Extension.basicConstraints).isCritical());
    }
}
