/*
 * Static helpers that turn message text into a Base64 string and back using a key string. encrypt
 * and decrypt share cipher(), so both derive the same key and agree on the IV-then-ciphertext
 * layout. Each encrypt draws a fresh random IV, so the same text and key produce different output
 * on every call. The update test depends on this when it expects re-encrypted text to differ.
 */
package com.obroro.messenger.api.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografia das mensagens: AES-256/GCM, chave derivada (SHA-256) do texto
 * informado; saida em Base64 com o IV na frente.
 */
public final class JCryptE2sppBs1 {

    /**
     * decrypt reads exactly this many leading bytes back as the IV.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag. For example, "hello" (5 bytes) becomes 12 + 5 + 16 = 33
     * bytes, which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private JCryptE2sppBs1() {
    }

    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));

            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String text, String key) {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));

            // The tag sits at the end of this range and is verified before any plaintext is
            // returned.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // This includes a tag mismatch, which a wrong key or altered data produces.
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so a key string of any length becomes an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
