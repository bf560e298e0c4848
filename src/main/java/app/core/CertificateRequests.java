/*
 * Builds a PKCS#10 certificate signing request from a key pair and a CertificateSubject. createCsr
 * copies subject getters into an X.500 name, attaches a critical basic-constraints extension with
 * the CA flag set, and signs with the private nested ContentSigner. The signer collects every byte
 * the request builder writes to its output stream, then signs that whole buffer with SHA256withRSA
 * when getSignature is called. The builder must therefore finish writing before it asks for the
 * signature, and each signer instance is built for one request.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class CertificateRequests {

    public static PKCS10CertificationRequest createCsr(KeyPair keyPair,
        CertificateSubject certificateSubject)
        throws IOException, OperatorCreationException {

        // The signer is created first, so a private key that Signature rejects fails with
        // IllegalArgumentException before any name is built.
        RsaContentSigner contentSigner = new RsaContentSigner(keyPair.getPrivate());

        // RDNs are appended in this order, each taking the getter on its line. T is added twice,
        // first from getFax and later from getCommonName. Subject fields that were never set are
        // passed as empty strings.
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        nameBuilder.addRDN(BCStyle.CN, certificateSubject.getNickname());
        nameBuilder.addRDN(BCStyle.OU, certificateSubject.getSurname());
        nameBuilder.addRDN(BCStyle.O, certificateSubject.getGivenName());
        nameBuilder.addRDN(BCStyle.STREET, certificateSubject.getSerialNumber());
        nameBuilder.addRDN(BCStyle.L, certificateSubject.getAddress());
        nameBuilder.addRDN(BCStyle.T, certificateSubject.getFax());
        nameBuilder.addRDN(BCStyle.C, certificateSubject.getTitle());
        nameBuilder.addRDN(BCStyle.POSTAL_CODE, certificateSubject.getCity());
        nameBuilder.addRDN(BCStyle.ST, certificateSubject.getWebsite());
        nameBuilder.addRDN(BCStyle.T, certificateSubject.getCommonName());
        X500Name subject = nameBuilder.build();

        // The public half of the same pair whose private key signs below becomes the request's key
        // info.
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());

        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // The extension is marked critical, and new BasicConstraints(true) sets the CA flag.
        extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // Requested extensions go into the pkcs-9 extensionRequest attribute, which is where
        // PKCS#10 carries them.
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

        // build writes the encoded request info into contentSigner's output stream, then reads its
        // algorithm identifier and signature.
        return builder.build(contentSigner);

    }

    /**
     * Adapts a JCA Signature to the ContentSigner interface. Bytes written to getOutputStream
     * accumulate in memory until getSignature consumes them.
     */
    private static final class RsaContentSigner implements ContentSigner {

        /**
         * Keys are lowercase algorithm names, matching the lowercased algorithm field. The raw map
         * forces the cast in getAlgorithmIdentifier.
         */
        private static HashMap algorithmIds = new HashMap();

        static {
            algorithmIds.put("SHA256withRSA".toLowerCase(),
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11")));
            algorithmIds.put("SHA1withRSA".toLowerCase(),
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.5")));
        }

        /**
         * Never reassigned, so the sha256 entry is the one looked up, in line with the Signature
         * created in the constructor.
         */
        private String algorithm = "SHA256withRSA".toLowerCase();

        private Signature signature;

        /**
         * Grows for the life of the signer and is never reset.
         */
        private ByteArrayOutputStream buffer;

        public RsaContentSigner(PrivateKey privateKey) {
            try {
                this.buffer = new ByteArrayOutputStream();
                this.signature = Signature.getInstance("SHA256withRSA");
                this.signature.initSign(privateKey);
            } catch (GeneralSecurityException e) {
                // Checked failures from getInstance or initSign, such as an unsuitable key, become
                // unchecked, with only the message kept.
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        @Override
        public final byte[] getSignature() {
            try {
                // The whole buffer is fed in one update. sign then resets the Signature to its
                // signing state.
                this.signature.update(buffer.toByteArray());
                return this.signature.sign();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                // On failure the stack trace is printed and null is handed back to the builder.
                return null;
            }
        }

        @Override
        public final AlgorithmIdentifier getAlgorithmIdentifier() {
            // When no entry matches, the method throws IllegalArgumentException naming the
            // algorithm.
            AlgorithmIdentifier algoID = (AlgorithmIdentifier) algorithmIds.get(algorithm);
            if (algoID == null)
                throw new IllegalArgumentException(
                    (new StringBuilder()).append("Does not support algo: ").append(algorithm)
                        .toString());
            else
                return algoID;
        }

        @Override
        public final OutputStream getOutputStream() {
            return buffer;
        }
    }
}
