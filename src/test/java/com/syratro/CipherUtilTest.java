/*
 * Tests CipherUtil round trips for text and files, and checks that short or wrong keys are
 * refused.
 */
package com.syratro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherUtilTest {
	
	/**
	 * Both keys are 16 characters, so the only difference between them is their content, while
	 * "short" below is refused on length.
	 */
	private static final String key = "0123456789abcdef";
	private static final String otherKey = "fedcba9876543210";
	
	@Test
	void textRoundTrip() {
		// Non-ASCII text checks that the character encoding survives encryption and decryption.
		String token = CipherUtil.encrypt("Hello, wörld", key);
		assertEquals("Hello, wörld", CipherUtil.decrypt(token, key));
	}
	
	@Test
	void fileRoundTrip(@TempDir Path dir) throws Exception {
		byte[] data = new byte[20000];
		// The fixed seed 7 makes the 20000 input bytes the same on every run, so any failure can
		// be reproduced.
		new Random(7).nextBytes(data);
		Path source = Files.write(dir.resolve("source"), data);
		Path encrypted = dir.resolve("encrypted");
		Path decrypted = dir.resolve("decrypted");
		CipherUtil.encryptFile(source.toString(), encrypted.toString(), key);
		CipherUtil.decryptFile(encrypted.toString(), decrypted.toString(), key);
		assertArrayEquals(data, Files.readAllBytes(decrypted));
	}
	
	@Test
	void wrongKeysAreRefused(@TempDir Path dir) throws Exception {
		// A five-character key is expected to make encrypt itself raise InvalidKeyException.
		assertThrows(InvalidKeyException.class, () -> CipherUtil.encrypt("text", "short"));
		String token = CipherUtil.encrypt("text", key);
		// Decrypting with a different valid-length key must fail with InvalidKeyException rather
		// than return wrong text.
		assertThrows(InvalidKeyException.class, () -> CipherUtil.decrypt(token, otherKey));
		Path source = Files.writeString(dir.resolve("source"), "file text");
		Path encrypted = dir.resolve("encrypted");
		CipherUtil.encryptFile(source.toString(), encrypted.toString(), key);
		// File decryption only needs to fail with some RuntimeException, so the exact wrapping
		// type is left open.
		assertThrows(RuntimeException.class, () -> CipherUtil.decryptFile(encrypted.toString(), dir.resolve("out").toString(), otherKey));
	}
}
