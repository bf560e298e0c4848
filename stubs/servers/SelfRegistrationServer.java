/*
 * Stand-in for the self-registration service (can't be had here), on a {@link WebServer}.
 */
package servers;

import app.core.DateDigestUtil;
import app.core.StringCipher;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The self-registration service ("SelfRegistration/..."): it makes an OTP for the number asked for (the SMS would
 * bring it; {@link #otp()} reads it) and checks it, hands out a new user name with a challenge, keeps the digest hash
 * the app derives from its new SIP password (the hex the app sends, XORed with the challenge) and gives the account a
 * virtual number, which check-account-activation hands out.
 */
public final class SelfRegistrationServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** How many OTPs one number may ask for; past that ask_otp answers 701. */
    public volatile int otpLimit = 5;
    public volatile String askedNumber;
    /** The createaccount message: "(R001):user;X" for a new account, "(R002):user;X" after a SIM change. */
    public volatile String accountMessage;

    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, Integer> otpRequests = new HashMap<>();
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<String, String> hashes = new HashMap<>();
    private final Map<String, String> virtualNumbers = new HashMap<>();
    private String user;

    public SelfRegistrationServer(WebServer server) {
        server.on("/SelfRegistration/ask_otp", r -> {
            String number = new JSONObject(StringCipher.decryptWithIvPrefix(r.text())).getString("number");
            synchronized (this) {
                askedNumber = number;
                if (otpRequests.merge(number, 1, Integer::sum) > otpLimit) {
                    return new WebServer.Response(701, "");
                }
                otps.put(number, String.format("%06d", RANDOM.nextInt(1000000)));
            }
            return new WebServer.Response(200, "");
        });
        server.on("/SelfRegistration/check_otp", r -> {
            JSONObject json = new JSONObject(StringCipher.decryptWithIvPrefix(r.text()));
            boolean ok;
            synchronized (this) {
                ok = json.getString("otp").equals(otps.get(json.getString("number")));
            }
            return new WebServer.Response(ok ? 200 : 700, "");
        });
        server.on("/SelfRegistration/registration", r -> {
            String challenge = String.format("%032x", new BigInteger(128, RANDOM));
            synchronized (this) {
                user = String.valueOf(390000 + challenges.size() + 1);
                challenges.put(user, challenge);
                return new WebServer.Response(200, "username=" + user + "&challenge=" + challenge + "&smsgateway=%2B390000");
            }
        });
        server.on("/SelfRegistration/createaccount", r -> {
            String message = new JSONObject(StringCipher.decryptWithIvPrefix(r.text())).getString("message");
            String account = message.replaceAll("^\\(R00[12]\\):([^;]*);.*", "$1");
            synchronized (this) {
                String challenge = challenges.get(account);
                if (account.equals(message) || challenge == null) {
                    return new WebServer.Response(400, "");
                }
                String x = message.substring(message.indexOf(';') + 1);
                hashes.put(account, String.format("%032x", new BigInteger(x, 16).xor(new BigInteger(challenge, 16))));
                accountMessage = message;
                virtualNumbers.computeIfAbsent(account, k -> "+39060" + (1000000 + RANDOM.nextInt(9000000)));
            }
            return new WebServer.Response(200, "");
        });
        server.on("/SelfRegistration/check-account-activation", r -> {
            String number = null;
            for (String field : r.text().split("&")) {
                if (field.startsWith("u=")) {
                    synchronized (this) {
                        number = virtualNumbers.get(URLDecoder.decode(field.substring(2), "UTF-8"));
                    }
                }
            }
            return number == null ? new WebServer.Response(404, "") : new WebServer.Response(200, "key=" + number);
        });
    }

    /** The OTP last sent to the number last asked for, as its SMS brings it. */
    public synchronized String otp() {
        return otps.get(askedNumber);
    }

    /** The user name last handed out. */
    public synchronized String user() {
        return user;
    }

    /** The virtual number of the account last created. */
    public synchronized String virtualNumber() {
        return virtualNumbers.get(user);
    }

    /** Whether the account's digest hash is MD5(user:realm:password), so that its SIP password will be taken. */
    public synchronized boolean holdsPassword(String user, String realm, String password) {
        byte[] md5 = DateDigestUtil.md5((user + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5)).equals(hashes.get(user));
    }
}
