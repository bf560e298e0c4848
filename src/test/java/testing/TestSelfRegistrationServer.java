package testing;

import app.core.DateDigestUtil;
import app.core.StringCipher;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The self-registration service ("SelfRegistration/...") on a {@link TestHttpsServer}: it sends an OTP to the number
 * asked for, checks it, hands out a user name and a challenge, and keeps the digest hash the app derives from its
 * new SIP password (the hex the app sends, XORed with the challenge).
 */
public final class TestSelfRegistrationServer {
    public static final String OTP = "482916";
    public static final String USER = "390001";
    public static final String CHALLENGE = "0123456789abcdef0123456789abcdef";
    public static final String VIRTUAL_NUMBER = "+39060000001";

    /** The answer to ask_otp (200, or 701 when too many OTPs were asked). */
    public volatile int askOtpAnswer = 200;
    public volatile String askedNumber;
    /** The digest hash MD5(user:realm:password) the app sent with createaccount, as hex. */
    public volatile String accountHash;
    /** The createaccount message: "(R001):user;X" for a new account, "(R002):user;X" after a SIM change. */
    public volatile String accountMessage;

    public TestSelfRegistrationServer(TestHttpsServer server) {
        server.on("/SelfRegistration/ask_otp", r -> {
            askedNumber = new JSONObject(StringCipher.decryptWithIvPrefix(r.text())).getString("number");
            return new TestHttpsServer.Response(askOtpAnswer, "");
        });
        server.on("/SelfRegistration/check_otp", r -> {
            JSONObject json = new JSONObject(StringCipher.decryptWithIvPrefix(r.text()));
            boolean ok = OTP.equals(json.getString("otp")) && json.getString("number").equals(askedNumber);
            return new TestHttpsServer.Response(ok ? 200 : 700, "");
        });
        server.on("/SelfRegistration/registration", r ->
                new TestHttpsServer.Response(200, "username=" + USER + "&challenge=" + CHALLENGE + "&smsgateway=%2B390000"));
        server.on("/SelfRegistration/createaccount", r -> {
            String message = new JSONObject(StringCipher.decryptWithIvPrefix(r.text())).getString("message");
            String x = message.substring(message.indexOf(';') + 1);
            accountHash = String.format("%032x", new BigInteger(x, 16).xor(new BigInteger(CHALLENGE, 16)));
            accountMessage = message;
            return new TestHttpsServer.Response(message.matches("\\(R00[12]\\):" + USER + ";.*") ? 200 : 400, "");
        });
        server.on("/SelfRegistration/check-account-activation", r -> {
            boolean known = URLDecoder.decode(r.text(), "UTF-8").contains("u=" + USER);
            return new TestHttpsServer.Response(known ? 200 : 404, known ? "key=" + VIRTUAL_NUMBER : "");
        });
    }

    /** MD5(user:realm:password) as hex, the hash the server must hold for the account. */
    public static String digestHash(String user, String realm, String password) {
        byte[] md5 = DateDigestUtil.md5((user + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }
}
