/* Stand-in for the SIP stack (MjSip-style, not served): the answer to a digest challenge (RFC 2617 / 3261 22.4),
 * MD5, with or without qop=auth. */
package auth;

import header.AuthorizationHeader;
import header.ChallengeHeader;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

public final class AuthorizationBuilder {
    private final String method;
    private final AuthorizationHeader header;
    private final String password;

    /** Answers a challenge: the header takes the challenge's realm, nonce, opaque and algorithm. */
    public AuthorizationBuilder(String method, String uri, ChallengeHeader challenge, String qop, String user,
                                String password) {
        this.method = method;
        this.password = password;
        header = new AuthorizationHeader(challenge.isProxy() ? "Proxy-Authorization" : "Authorization", "Digest");
        header.setParam("username", user);
        header.setParam("realm", challenge.getParam("realm"));
        header.setParam("nonce", challenge.getParam("nonce"));
        header.setParam("uri", uri);
        if (challenge.getParam("opaque") != null) {
            header.setParam("opaque", challenge.getParam("opaque"));
        }
        header.setParamUnquoted("algorithm", "MD5");
        header.setParamUnquoted("qop", qop);
        header.setParamUnquoted("nc", qop == null ? null : "00000001");
    }

    /** Signs again a header already filled in (username, realm, nonce, uri, qop, nc), for a new REGISTER. */
    public AuthorizationBuilder(AuthorizationHeader header, String password) {
        this.method = "REGISTER";
        this.header = header;
        this.password = password;
    }

    public AuthorizationHeader build() throws GeneralSecurityException {
        String qop = header.getParam("qop");
        String ha1 = md5(header.getParam("username") + ":" + header.getParam("realm") + ":" + password);
        String ha2 = md5(method + ":" + header.getParam("uri"));
        String response;
        if (qop == null) {
            header.setParamUnquoted("nc", null);
            header.setParamUnquoted("cnonce", null);
            response = md5(ha1 + ":" + header.getParam("nonce") + ":" + ha2);
        } else {
            String nc = String.format("%08x", header.getParam("nc") == null ? 1 : Integer.parseInt(header.getParam("nc"), 16));
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = hex(random);
            header.setParamUnquoted("nc", nc);
            header.setParam("cnonce", cnonce);
            response = md5(ha1 + ":" + header.getParam("nonce") + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        }
        header.setParam("response", response);
        return header;
    }

    private static String md5(String text) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
