/*
 * Encrypts and decrypts configuration passwords with AES/GCM and stores the result as Base64 text.
 * encrypt draws a fresh random IV, encrypts, and prepends that IV to the output. decrypt reads the
 * first IV_LENGTH bytes back as the IV and decrypts the rest. Both directions go through crypt,
 * which sets up a new cipher on each call.
 */
package com.obnevan.connector.client.configuration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of passwords kept in configuration files (AES/GCM, Base64 text).
 */
public final class PasswordEncrypter {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_LENGTH_BITS = 128;

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"Obnevan-Agent-Pw".getBytes(StandardCharsets.US_ASCII), "AES");

	private final SecureRandom random = new SecureRandom();

	public String encrypt(String password) {
		// A new IV on each call means the same password gives different text every time.
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, password.getBytes(StandardCharsets.UTF_8));
		// Layout is IV, then ciphertext plus the 16-byte tag. For example, an 8-byte password
		// gives 12 + 8 + 16 = 36 bytes, which is 48 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
				.put(iv).put(encrypted).array());
	}

	public String decrypt(String encryptedPassword) {
		ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(encryptedPassword));
		byte[] iv = new byte[IV_LENGTH];
		// Input shorter than 12 bytes makes this get throw BufferUnderflowException.
		data.get(iv);
		byte[] encrypted = new byte[data.remaining()];
		data.get(encrypted);
		return new String(crypt(Cipher.DECRYPT_MODE, iv, encrypted), StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, KEY, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			// In decrypt mode a tag mismatch throws a GeneralSecurityException, which ends up as
			// IllegalStateException.
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
					+ " password", e);
		}
	}
}
