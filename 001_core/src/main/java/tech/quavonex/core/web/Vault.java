/*
 * Encrypts and decrypts short secret strings with AES-GCM under one 256-bit key, which key() reads
 * from a hex file in the data folder or makes and writes there when the file is absent. seal and
 * open both fetch the key through key(), so whichever runs first creates or loads it, and every
 * later call shares the cached SecretKeySpec. open reverses exactly the byte layout seal writes
 * and turns every failure into null, while seal throws.
 */
package tech.quavonex.core.web;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secrets at rest: the authenticator secrets, the SMTP password and the Stripe keys.
 *
 * Sealed with AES-256-GCM under a key kept in {@code vault.key} in the data folder, made on
 * first use. A sealed value is "v1:" and Base64 of a fresh 12-byte nonce followed by the
 * ciphertext and its tag. Losing the key file loses every sealed value.
 */
final class Vault {

    private static final String KEY_FILE = "vault.key";
    private static final String PREFIX = "v1:";
    /**
     * Twelve bytes is the usual GCM nonce length; it is also the offset where the ciphertext
     * starts in a decoded value.
     */
    private static final int NONCE = 12;
    /**
     * A 128-bit tag is 16 bytes appended by doFinal, so the shortest valid body is 12 + 16 = 28
     * bytes, which is the seal of an empty string.
     */
    private static final int TAG_BITS = 128;

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    /**
     * Null until key() first succeeds; it is read and written only inside the synchronized key().
     */
    private SecretKeySpec key;

    Vault(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** The plain text sealed; never empty. Throws only when no key can be read or made. */
    String seal(String plain) {
        try {
            // A fresh nonce for every seal makes two seals of the same text differ and avoids
            // reusing a nonce under one key, which GCM cannot tolerate.
            byte[] nonce = new byte[NONCE];
            random.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
            // The result is ciphertext followed by the tag. For example, 5 bytes of text give 21
            // bytes, and 33 bytes with the nonce, which Base64 turns into 44 characters after
            // "v1:".
            byte[] sealed = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(NONCE + sealed.length)
                    .put(nonce).put(sealed).array());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("The vault cannot seal: " + e.getMessage(), e);
        }
    }

    /** The plain text, or null when the value is tampered with, sealed under another key or not sealed at all. */
    String open(String sealed) {
        // Null and unprefixed values return here without touching the key file.
        if (sealed == null || !sealed.startsWith(PREFIX)) return null;
        try {
            // A malformed Base64 body throws IllegalArgumentException, which the catch below turns
            // into null.
            byte[] all = Base64.getDecoder().decode(sealed.substring(PREFIX.length()));
            // Anything under 28 bytes cannot hold a nonce and a tag, for example a 20-byte body.
            if (all.length < NONCE + TAG_BITS / 8) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, NONCE));
            // doFinal checks the tag before returning the text; a wrong key or altered bytes throw
            // AEADBadTagException, which is a GeneralSecurityException.
            return new String(c.doFinal(all, NONCE, all.length - NONCE), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // This also swallows IOException from key(), so an unreadable key file makes open
            // return null where seal would throw.
            return null;
        }
    }

    /**
     * Synchronized so concurrent first callers cannot each make a different key. A file that is
     * there but unreadable is never written over, since that would lose every sealed value.
     */
    private synchronized SecretKeySpec key() throws IOException {
        if (key == null) {
            Path file = dataDir.resolve(KEY_FILE);
            byte[] raw;
            if (Files.exists(file)) {
                // strip drops the line separator that the writer below appends.
                String text = Files.readString(file, StandardCharsets.UTF_8).strip();
                // Exactly 64 hex digits give 32 bytes, the AES-256 key size; anything else throws
                // rather than making a new key.
                if (!text.matches("[0-9a-fA-F]{64}")) throw new IOException(file + " does not hold a key");
                raw = HexFormat.of().parseHex(text);
            } else {
                raw = new byte[32];
                random.nextBytes(raw);
                Files.createDirectories(dataDir);
                Files.writeString(file, HexFormat.of().formatHex(raw) + System.lineSeparator(), StandardCharsets.UTF_8);
                try {
                    // Restricts the file to owner read and write; failures are ignored, so the
                    // freshly written key is still used.
                    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException | IOException ignored) {
                    // Not every file system supports POSIX permissions.
                }
            }
            // Set only after a read or write has succeeded, so an exception leaves key null and a
            // later call tries again.
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
