/*
 * Encrypts and decrypts cluster secrets for the local store. The key is read once, at
 * construction, from secret.key in the state directory, or generated and written there on first
 * start; a key file of the wrong length stops start-up with STATE_UNUSABLE. encrypt returns Base64
 * of a fresh random IV followed by the ciphertext and GCM tag, and decrypt splits that layout
 * apart again, so both depend on IV_BYTES.
 */
package com.lorvera.agent.store;

import com.lorvera.agent.lifecycle.AgentStartupException;
import com.lorvera.agent.lifecycle.ExitReason;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Seals cluster secrets with AES-GCM under a key kept in the state directory, created on first use
 * and readable by its owner only.
 */
@Component
public class LocalSecretCipher {

    private static final String KEY_FILE = "secret.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 32 bytes gives AES-256.
     */
    private static final int KEY_BYTES = 32;
    /**
     * 12 bytes is the standard GCM IV length. Sealing "abc" yields 12 IV + 3 text + 16 tag bytes =
     * 31 bytes, which is 44 Base64 characters.
     */
    private static final int IV_BYTES = 12;
    /**
     * doFinal appends a 16-byte tag that decrypt checks, so a wrong key or altered text fails
     * instead of returning garbage.
     */
    private static final int TAG_BITS = 128;

    /**
     * One generator supplies both the key bytes and every IV.
     */
    private final SecureRandom random = new SecureRandom();
    private final SecretKey key;

    @Autowired
    public LocalSecretCipher(AgentConfigDir configDir) {
        this(configDir.path());
    }

    /** Direct construction with an explicit state directory. */
    LocalSecretCipher(Path configDir) {
        this.key = loadOrCreateKey(configDir.resolve(KEY_FILE));
    }

    /** Seals {@code plaintext}; null stays null. */
    public String encrypt(String plaintext) {
        if (plaintext == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh IV on every call: reusing an IV with the same key under GCM exposes the
            // plaintexts.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length)
                    .put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Lorvera couldn't encrypt a secret: " + e.getMessage(), e);
        }
    }

    /** Opens a value sealed by {@link #encrypt}; throws IllegalStateException when this key can't open it. */
    public String decrypt(String ciphertext) {
        if (ciphertext == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(ciphertext);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are the IV, and the rest is ciphertext plus tag. A tag mismatch
            // raises a GeneralSecurityException and bad Base64 raises IllegalArgumentException;
            // both become IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
            return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The secret can't be opened with the current key", e);
        }
    }

    private SecretKey loadOrCreateKey(Path file) {
        try {
            if (!Files.exists(file)) {
                byte[] fresh = new byte[KEY_BYTES];
                random.nextBytes(fresh);
                Files.write(file, fresh);
                // On POSIX file systems the new key file is narrowed to owner read and write.
                LocalPaths.restrictToOwner(file, false);
            }
            byte[] bytes = Files.readAllBytes(file);
            // Rejects truncated or foreign files before they are used as a key.
            if (bytes.length != KEY_BYTES) {
                throw new IOException("the key file holds " + bytes.length + " bytes, not " + KEY_BYTES);
            }
            return new SecretKeySpec(bytes, "AES");
        } catch (IOException e) {
            throw new AgentStartupException(ExitReason.STATE_UNUSABLE,
                    "Lorvera can't read or create its encryption key " + file + " (" + e.getMessage()
                            + "). Move the file aside to create a new key; saved credentials must then be entered again.",
                    e);
        }
    }
}
