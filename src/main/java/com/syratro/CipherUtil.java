/*
 * Encrypts and decrypts strings and files with AES in GCM mode, deriving each AES key by hashing a
 * text key with a message digest. String values get two layers: the inner layer uses a key looked
 * up from a generated id, and the outer layer uses KeyProvider's default key, so decryptString
 * runs twice, in reverse order. Encrypted files start with four raw id bytes followed by Base64
 * text holding a 12-byte nonce, the ciphertext and its tag. encrypt, decrypt and the file methods
 * demand a 16-character key, rethrow InvalidKeyException and wrap every other failure in
 * RuntimeException.
 */
package com.syratro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

final class CipherUtil {
	
	private static String charsetName = xorDecode("\uB7EC\uB7EC\uB7FD\uB797\uB785");
	private static String digestAlgorithm = xorDecode("\uB7EA\uB7F0\uB7FA\uB797\uB78F\uB789\uB789");
	private static String keyAlgorithm = xorDecode("\uB7F8\uB7FD\uB7E8");
	private static String cipherTransformation = "AES/GCM/NoPadding";
	/**
	 * Shared by encryptString and encryptStream to draw a new random nonce for each message,
	 * because GCM needs a distinct nonce for every message under the same key.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * Reads Base64 text from is, takes the first 12 decoded bytes as the nonce and writes the
	 * plaintext to os. The GCM tag is checked only in doFinal, so tampered or wrongly keyed input
	 * throws there, after the update calls have run. Closing the buffered wrappers in finally also
	 * closes is and os.
	 */
	@SneakyThrows
	private static final void decryptStream(InputStream is, OutputStream os, String key) throws InvalidKeyException {
		InputStream i = null;
		OutputStream o = null;
		try {
			InputStream decoded = Base64.getDecoder().wrap(is);
			byte[] nonce = decoded.readNBytes(12);
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			byte[] hash = digest.digest(key.getBytes(charsetName));
			SecretKeySpec k = new SecretKeySpec(hash,keyAlgorithm);
			Cipher cipher = Cipher.getInstance(cipherTransformation);
			cipher.init(Cipher.DECRYPT_MODE,k,new GCMParameterSpec(128,nonce));
			byte[] data = new byte[8192];
			i = new BufferedInputStream(decoded, 8192);
			o = new BufferedOutputStream(os, 8192);
			// read returns -1 at end of input, which ends the loop.
			int len = i.read(data);
			while (len > 0) {
				o.write(cipher.update(data, 0, len));
				len = i.read(data);
			}
			// doFinal emits any remaining plaintext and verifies the tag over every byte passed to
			// update.
			o.write(cipher.doFinal());
			o.flush();
		} finally {
			if (i != null) {
				i.close();
			}
			if (o != null) {
				o.close();
			}
		}
	}
	
	/**
	 * Inverse of encryptString: Base64-decodes data, splits off the first 12 bytes as the nonce
	 * and decrypts the rest, whose last 16 bytes are the tag. Input shorter than 12 decoded bytes
	 * throws at the first arraycopy.
	 */
	@SneakyThrows
	private static final String decryptString(String data, String key) throws InvalidKeyException {
		byte[] encrypted = Base64.getDecoder().decode(data);
		MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
		byte[] hash = digest.digest(key.getBytes(charsetName));
		byte[] nonce = new byte[12];
		System.arraycopy(encrypted, 0, nonce, 0, nonce.length);
		// A 40-byte decoded message leaves 28 bytes here, which are 12 bytes of plaintext plus the
		// 16-byte tag.
		byte[] cipherText = new byte[encrypted.length - nonce.length];
		System.arraycopy(encrypted, nonce.length, cipherText, 0, cipherText.length);
		SecretKeySpec k = new SecretKeySpec(hash, keyAlgorithm);
		Cipher cipher = Cipher.getInstance(cipherTransformation);
		cipher.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, nonce));
		byte[] clearText = cipher.doFinal(cipherText);
		return new String(clearText, charsetName);
	}
	
	/**
	 * Produces Base64 of the nonce followed by the ciphertext and tag, so the message grows by 28
	 * bytes before encoding: 5 encoded bytes of text become 33 bytes, which is 44 Base64
	 * characters.
	 */
	@SneakyThrows
	private static String encryptString(String data, String key) throws InvalidKeyException {
		MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
		byte[] hash = digest.digest(key.getBytes(charsetName));
		byte[] nonce = new byte[12];
		random.nextBytes(nonce);
		SecretKeySpec k = new SecretKeySpec(hash, keyAlgorithm);
		Cipher cipher = Cipher.getInstance(cipherTransformation);
		cipher.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, nonce));
		byte[] cipherText = cipher.doFinal(data.getBytes(charsetName));
		byte[] cipherMessage = new byte[nonce.length + cipherText.length];
		System.arraycopy(nonce, 0, cipherMessage, 0, nonce.length);
		System.arraycopy(cipherText, 0, cipherMessage, nonce.length, cipherText.length);
		return Base64.getEncoder().encodeToString(cipherMessage);
	}
	
	/**
	 * Streams the same layout as encryptString: the nonce, then the ciphertext of iv (when not
	 * null) followed by the input, then the tag, all Base64-encoded into os. The iv bytes are
	 * encrypted as a plaintext prefix, so decryptStream returns them at the start of its output.
	 */
	@SneakyThrows
	private static void encryptStream(InputStream is, OutputStream os, byte[] iv, String key) throws InvalidKeyException {
		InputStream i = null;
		OutputStream o = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			byte[] hash = digest.digest(key.getBytes(charsetName));
			byte[] nonce = new byte[12];
			random.nextBytes(nonce);
			SecretKeySpec k = new SecretKeySpec(hash, keyAlgorithm);
			Cipher cipher = Cipher.getInstance(cipherTransformation);
			cipher.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, nonce));
			byte[] data = new byte[8192];
			i = new BufferedInputStream(is, 8192);
			// Base64 wraps os beneath the buffer, so the nonce and the ciphertext share one
			// encoding. Closing o in finally is what writes the final Base64 padding, which flush
			// alone does not do.
			o = new BufferedOutputStream(Base64.getEncoder().wrap(os), 8192);
			o.write(nonce);
			if (iv != null) {
				o.write(cipher.update(iv, 0, iv.length));
			}
			int len = i.read(data);
			while (len > 0) {
				o.write(cipher.update(data, 0, len));
				len = i.read(data);
			}
			o.write(cipher.doFinal());
			o.flush();
		} finally {
			if (i != null) {
				i.close();
			}
			if (o != null) {
				o.close();
			}
		}
	}
	
	/**
	 * Undoes both layers of encrypt without a caller key and returns the inner plaintext with its
	 * 16-character key prefix still attached. The first four characters of the outer plaintext
	 * select the inner key.
	 */
	@SneakyThrows
	static String decryptDefault(String data) {
		try {
			String save = decryptString(data, KeyProvider.defaultKey());
			return decryptString(save.substring(4), KeyProvider.keyFor(save.substring(0,4)));
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * SneakyThrows lets this throw the checked InvalidKeyException without declaring it. The
	 * length is counted in chars, not bytes.
	 */
	@SneakyThrows
	private static void requireKeyLength(String key, int length) {
		if (length != key.length()) {
			throw new InvalidKeyException("Invalid encryption key!");
		}
	}
	
	/**
	 * Encrypts key followed by data under the key for a new id, prefixes the id, then encrypts
	 * that under the default key. decrypt strips exactly four characters, so the id must be four
	 * characters long.
	 */
	@SneakyThrows
	static String encrypt(String data, String key) {
		requireKeyLength(key, 16);
		try {
			String uid = KeyProvider.newId();
			return encryptString(uid + encryptString(key + data, KeyProvider.keyFor(uid)), KeyProvider.defaultKey());
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SneakyThrows
	static String decrypt(String data, String key) {
		requireKeyLength(key, 16);
		try {
			String save = decryptString(data, KeyProvider.defaultKey());
			String value = decryptString(save.substring(4), KeyProvider.keyFor(save.substring(0,4)));
			// The stored key prefix serves as the password check: with key ABCDEFGHIJKLMNOP and
			// stored value ABCDEFGHIJKLMNOPhello, decrypt returns hello, and any other key throws.
			if (!value.startsWith(key)) {
				throw new InvalidKeyException("Invalid decryption key!");
			}
			return value.substring(key.length());
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The stream key joins the caller key with the file key for a new id, so decryptFile needs the
	 * same caller key and reads the id back from the file.
	 */
	@SneakyThrows
	static void encryptFile(String source, String target, String key) {
		requireKeyLength(key, 16);
		try (FileInputStream f = new FileInputStream(source); FileOutputStream fo = new FileOutputStream(target)) {
			String uid = KeyProvider.newFileId();
			// Writes exactly four bytes of the id in the platform default charset; an id shorter
			// than four bytes throws here.
			fo.write(uid.getBytes(), 0, 4);
			encryptStream(f, fo, null, key + KeyProvider.fileKey(uid));
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SneakyThrows
	static void decryptFile(String source, String target, String key) {
		requireKeyLength(key, 16);
		try (FileInputStream f = new FileInputStream(source); FileOutputStream fo = new FileOutputStream(target)) {
			byte[] uid = new byte[4];
			// Consumes the raw id first so that the Base64 decoder starts at the encoded nonce.
			f.read(uid, 0, uid.length);
			decryptStream(f, fo, key + KeyProvider.fileKey(new String(uid)));
		} catch (InvalidKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * XORs each char with 0xB7B9 ^ its index, so char 0 uses 0xB7B9 and char 1 uses 0xB7B8.
	 * Applying the routine twice restores the input.
	 */
	public static String xorDecode(String _str) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < _str.length(); i++) {  
			char buff = _str.charAt(i);
			int z = 0xB7B9;
			z = z ^ (i % 65535);
			buff = (char) (buff ^ z);
			str.append(buff);
		}
		return str.toString();
	}
}
