/*
 * Checks that Vault seals a string as "v1:" plus Base64 under a key it keeps in vault.key in its
 * folder. open returns null rather than throwing for anything it cannot authenticate.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultTest {

    @Test
    void sealedSecretsOpenOnlyUntouchedAndUnderTheirOwnKey(@TempDir Path dir, @TempDir Path other) {
        Vault vault = new Vault(dir);
        String sealed = vault.seal("sk_test_abc123");
        assertNotEquals("sk_test_abc123", sealed);
        assertTrue(Files.exists(dir.resolve("vault.key")));
        // a second vault on the same folder reads the same key file
        assertEquals("sk_test_abc123", new Vault(dir).open(sealed));
        // Sealing the same text twice gives different output, so sealed values cannot be compared
        // to find equal secrets.
        assertNotEquals(sealed, vault.seal("sk_test_abc123"));

        // Drops the three-character "v1:" prefix and flips the last bit; putting the prefix back,
        // a single changed bit must make open fail.
        byte[] raw = Base64.getDecoder().decode(sealed.substring(3));
        raw[raw.length - 1] ^= 1;
        assertNull(vault.open("v1:" + Base64.getEncoder().encodeToString(raw)));
        // A vault on another folder makes its own key and cannot open the sealed value.
        assertNull(new Vault(other).open(sealed));
        assertNull(vault.open("plain text"));
        assertNull(vault.open(null));
    }
}
