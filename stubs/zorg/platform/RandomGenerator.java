/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: the random source of
 * the key agreements, seeded with recorded noise and kept seeded across launches by a seed file. */
package zorg.platform;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class RandomGenerator {
    private final SecureRandom random = new SecureRandom();
    private final File seedFile;
    private boolean seeded;

    public RandomGenerator(File seedFile) {
        this.seedFile = seedFile;
        if (seedFile != null && seedFile.isFile()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(seedFile))) {
                byte[] seed = new byte[(int) seedFile.length()];
                in.readFully(seed);
                random.setSeed(seed);
                seeded = true;
            } catch (IOException e) {
                seeded = false;
            }
        }
    }

    /** True once entropy has been given, in this launch or an earlier one. */
    public synchronized boolean isInitialized() {
        return seeded;
    }

    /** Mixes recorded noise into the generator and keeps a new seed for the next launch. */
    public synchronized void seed(byte[] entropy) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(entropy);
            random.setSeed(sha.digest());
            seeded = true;
            if (seedFile != null) {
                byte[] next = new byte[32];
                random.nextBytes(next);
                try (FileOutputStream out = new FileOutputStream(seedFile)) {
                    out.write(next);
                }
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException("seeding failed", e);
        }
    }

    public byte[] getBytes(int count) {
        byte[] bytes = new byte[count];
        getBytes(bytes);
        return bytes;
    }

    public synchronized void getBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
