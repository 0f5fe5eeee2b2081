/*
 * Holds two tables of id and key pairs, one for text and one for files, plus a single outer key.
 * newId and newFileId pick an id at random for the caller to write ahead of a ciphertext. keyFor
 * and fileKey later map that id back to its key by position in the parallel arrays.
 */
package com.syratro;

import java.security.SecureRandom;

final class KeyProvider {
	
	// Each id is written in front of a ciphertext and names the key it was made with
	private static final String[] ids = new String[] {"799f", "0bfb", "690f", "c853"};
	/**
	 * keys[i] belongs to ids[i], so both arrays must keep the same length and order because find
	 * pairs them by index.
	 */
	private static final String[] keys = new String[] {"c3acjuCom7Iu3QOogX5Sb2tN", "bEAzIWlpIAGyyQYPJJsfcLpv", "3qZ6X4uhcnuAfRoZ1KSW3sJ9", "G1FhPIfjpMWHsxkCceT08efY"};
	private static final String[] fileIds = new String[] {"b64c", "f877", "f215", "2f57"};
	private static final String[] fileKeys = new String[] {"TuP6DoGuhLmpYBG/KOZVHKpe", "OgzV0tozj2o8fG/ydZ1VOHdW", "xePrDCllbPDHa9dMUcx5UgZ7", "T7JBNxLKZw6sYxJJpG7sWMAX"};
	private static final String outerKey = "0cNZ1NBOhLJ7aUTvwOpF5N9o";
	/**
	 * A single static generator is shared, and nextInt(4) picks each of the four ids evenly, from
	 * 0 to 3.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	static String newId() {
		return ids[random.nextInt(ids.length)];
	}
	
	static String newFileId() {
		return fileIds[random.nextInt(fileIds.length)];
	}
	
	static String keyFor(String id) {
		return find(ids, keys, id);
	}
	
	static String fileKey(String id) {
		return find(fileIds, fileKeys, id);
	}
	
	static String defaultKey() {
		return outerKey;
	}
	
	private static String find(String[] names, String[] values, String id) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(id)) {
				return values[i];
			}
		}
		// An id missing from the table, such as one read from a damaged header, ends here instead
		// of returning null.
		throw new IllegalArgumentException("Unknown key id!");
	}
}
