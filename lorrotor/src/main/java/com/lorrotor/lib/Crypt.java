/*
 * Seals an array of strings into one byte array and opens it again. cencrypt writes a count and
 * then each string with DataOutputStream, seals those bytes with AES-GCM under a fresh random
 * nonce, and puts the nonce in front. cdecrypt splits the nonce off, opens and checks the rest,
 * and reads the strings back in the same order. Both methods get their Cipher from cipher, which
 * derives the same 16-byte key on every call.
 */
package com.lorrotor.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a list of strings with AES-GCM, the format of the stored credentials file: a random
 * 12 byte nonce followed by the sealed count and UTF strings.
 */
public class Crypt {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int NONCE = 12;
	private static final int TAG_BITS = 128;
	/**
	 * The key is the first 16 bytes of this seed's SHA-256 digest, which makes it an AES-128 key
	 * that is the same for every call.
	 */
	private static final String KEY_SEED = "com.lorrotor.lib.Crypt";

	public static byte[] cencrypt(String[] values) {
		try {
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(plain);
			// The count comes first, then each string as a 2-byte length and modified UTF-8. A
			// string over 65535 encoded bytes throws UTFDataFormatException, which is wrapped
			// below as IllegalStateException.
			out.writeInt(values.length);
			for (String value : values) {
				out.writeUTF(value);
			}
			out.flush();

			byte[] nonce = new byte[NONCE];
			// Each call gets a new nonce. GCM must not reuse a nonce under one key, and the key
			// here never changes.
			new SecureRandom().nextBytes(nonce);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plain.toByteArray());

			// The layout is the nonce, then the ciphertext with its 16-byte tag. For example, one
			// empty string gives 4 + 2 plain bytes, 22 sealed bytes and 34 bytes in all.
			byte[] result = Arrays.copyOf(nonce, NONCE + sealed.length);
			System.arraycopy(sealed, 0, result, NONCE, sealed.length);
			return result;
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives back the strings that cencrypt sealed; any other bytes raise an IOException.
	 */
	public static String[] cdecrypt(byte[] encrypted) throws IOException {
		// 28 bytes (the nonce plus a 16-byte tag) is the least cencrypt can produce, so shorter
		// input is refused before any cipher work.
		if (encrypted == null || encrypted.length < NONCE + TAG_BITS / 8) {
			throw new IOException("Not an encrypted value");
		}
		byte[] plain;
		try {
			plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(encrypted, NONCE))
					.doFinal(Arrays.copyOfRange(encrypted, NONCE, encrypted.length));
		} catch (GeneralSecurityException e) {
			throw new IOException("Not an encrypted value", e);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
		String[] result = new String[in.readInt()];
		for (int i = 0; i < result.length; i++) {
			result[i] = in.readUTF();
		}
		return result;
	}

	/**
	 * A new Cipher is built per call, so no cipher state is shared between calls.
	 */
	private static Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
		return cipher;
	}
}
