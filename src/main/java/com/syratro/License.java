/*
 * Holds one decoded product license and the result of checking it. verifyLicense decrypts the text
 * with CipherUtil.decryptDefault, splits it into newline-separated fields and then runs three
 * checks in order: the key field against the caller's resource extension, the allowed names
 * against KnownNames.all(), and the expiry date. Each failing check replaces message, so the last
 * failing check decides it, while loaded and permitted record separate outcomes.
 */
package com.syratro;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

final class License {
	
	/**
	 * Status texts assigned to message, each decoded once when the class loads.
	 */
	private static String defaultStatus = xorDecode("\uEB9F\uEBBB\uEBB2\uEBB5\uEBB9\uEBA5\uEBB0\uEBF4\uEBAD\uEBBB\uEBB5\uEBB1\uEBBB");
	private static String errorStatus = xorDecode("\uEB9F\uEBBB\uEBB2\uEBB5\uEBB9\uEBA5\uEBB0\uEBF4\uEBB8\uEBBB\uEBB7\uEBB6\uEBB0\uEBAA\uEBFD\uEBBE\uEBA6\uEBE2\uEBB3\uEBA5\uEBA6\uEBA2");
	private static String mismatchStatus = xorDecode("\uEB9F\uEBBB\uEBB2\uEBB5\uEBB9\uEBA5\uEBB0\uEBF4\uEBB2\uEBA9\uEBF9\uEBBE\uEBB0\uEBAC\uEBFD\uEBBD\uEBAD\uEBAD\uEBB5\uEBA8\uEBA2\uEBB4\uEBE5\uEBB4\uEBB9\uEBA5\uEBAD\uEBBD\uEBAC\uEBBA\uEBED\uEBA7\uEB96\uEB8B");
	private static String unlistedStatus = xorDecode("\uEB87\uEBBA\uEBB8\uEBA3\uEBF7\uEBBB\uEBB4\uEBB7\uEBB3\uEBB3\uEBB7\uEBBD\uEBFF\uEBB7\uEBAE\uEBFC\uEBAD\uEBAD\uEBB5\uEBE0\uEBAB\uEBAF\uEBB6\uEBB0\uEBAE\uEBAE");
	private static String expiredStatus = xorDecode("\uEB9F\uEBBB\uEBB2\uEBB5\uEBB9\uEBA5\uEBB0\uEBF4\uEBBE\uEBA2\uEBA9\uEBB1\uEBAD\uEBBB\uEBB9");
	// Whether the product license is valid or not
	boolean loaded = false;
	// Whether the product is permitted to run or not
	boolean permitted = true;
	String product = "";
	String plan = "";
	String serial = "";
	String issuer = "";
	/**
	 * Taken from field 4 split on commas, with no trimming of spaces around the names.
	 */
	String[] allowedNames = new String[] {};
	String key = "";
	/**
	 * Local midnight of the expiry day, or null when the field did not parse.
	 */
	private Date expiry = null;
	boolean enabled = false;
	boolean checkNames = true;
	// Status of the license or error message
	String message = "";
	// Contact details
	String licensee = "";
	String contactEmail = "";
	String contactPhone = "";
	String contactAddress = "";
	
	/**
	 * Returns null instead of throwing when the text is not in yyyy-MM-dd form.
	 */
	private static Date parseDate(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return sdf.parse(dateStr);
		} catch (ParseException e) {
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive match against the listed spellings: Yes gives true, while yEs and no
	 * give false.
	 */
	private static boolean isTruthy(String str) {
		String[] prefix = new String[]{"true", "True", "TRUE", "", "", "Yes", "YES", "yes"};
		for (String s : prefix) {
			if (s.equals(str)) return true;
		}
		return false;
	}
	
	/**
	 * Today at local midnight, so comparisons with expiry ignore the time of day.
	 */
	private static Date today() {  
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	/**
	 * On the expiry day itself today equals expiry rather than coming after it, so the license
	 * first counts as expired on the following day.
	 */
	final boolean isExpired() {
		if (this.expiry == null) {
			return false;
		}
		return today().after(this.expiry);
	}
	
	/**
	 * Whole days from today to expiry: an expiry three days ahead gives 259200000 ms and returns
	 * 3, while the expiry day and any later day return 0.
	 */
	final int daysRemaining() {
		Date today = today();
		if (this.expiry == null || today.after(this.expiry)) {
			return 0;
		}
		long diff = this.expiry.getTime() - today.getTime();
		return (int) Math.max(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS), 0);
	}
	
	final String formatExpiry() {
		String format = "yyyy-MM-dd";
		if (this.expiry == null) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(this.expiry);
	}
	
	/**
	 * Used when decoding fails: the license is neither loaded nor permitted and carries only
	 * message.
	 */
	private License(String message) {
		this.loaded = false;
		this.permitted = false;
		this.message = message;
	}
	
	/**
	 * Maps fields by position: 0 product, 1 plan, 2 serial, 3 issuer, 4 names, 5 key, 6 expiry, 7
	 * enabled, 8 checkNames and 9 licensee, with fields 10 to 12 as optional contact details.
	 * Fewer than ten fields throws, and decodeLicense turns that into an error license.
	 */
	private License(String[] licenseData) {
		this.loaded = true;
		this.message = defaultStatus;
		this.product = licenseData[0];
		this.plan = licenseData[1];
		this.serial = licenseData[2];
		this.issuer = licenseData[3];
		String namesStr = licenseData[4];
		this.allowedNames = namesStr != null ? namesStr.split(",") : new String[]{};
		this.key = licenseData[5];
		this.expiry = parseDate(licenseData[6]);
		this.enabled = isTruthy(licenseData[7]);
		this.checkNames = isTruthy(licenseData[8]);
		this.licensee = licenseData[9];
		if (licenseData.length > 10) {
			this.contactEmail = licenseData[10];
		}
		if (licenseData.length > 11) {
			this.contactPhone = licenseData[11];
		}
		if (licenseData.length > 12) {
			this.contactAddress = licenseData[12];
		}
	}
	
	/**
	 * Always returns a License, and callers read loaded, permitted and message. A key mismatch
	 * clears loaded but leaves permitted unchanged, while an unlisted name clears permitted.
	 */
	static License verifyLicense(String license, String resourceExtension) {
		License lic = decodeLicense(license);
		if (!resourceExtension.equals(lic.key)) {
			lic.loaded = false;
			lic.message = mismatchStatus;
		}
		if (lic.checkNames) {
			String[] allowedNames = lic.allowedNames;
			String[] knownNames = KnownNames.all();
			boolean isAllowed = false;
			// Stop at the first allowed name that matches a known name
			search:
			for (String name : allowedNames) {
				for (String knownName : knownNames) {
					if (knownName.contains("")) {
						name = name.replace("", "");
					} else if (knownName.contains("")) {
						name = name.replace("", "");
					}
					// Names are compared case-insensitively after any replacement.
					if (name.toUpperCase().equals(knownName.toUpperCase())) {
						isAllowed = true;
						break search;
					}
				}
			}
			if (!isAllowed) {
				lic.permitted = false;
				lic.message = unlistedStatus;
			}
		}
		// Checked last, so an expired license reports the expiry status, while loaded and
		// permitted keep the values set by the earlier checks.
		if (lic.isExpired()) {
			lic.message = expiredStatus;
		}
		return lic;
	}
	
	/**
	 * Catches every failure, whether from decryption, a failed tag check or too few fields, and
	 * returns a message-only license carrying errorStatus.
	 */
	private static License decodeLicense(String license) {
		try {
			String decodedLicense = CipherUtil.decryptDefault(license);
			return new License(decodedLicense.split("\n"));
		} catch (Exception e) {
		}
		return new License(errorStatus);
	}
	
	/**
	 * Same scheme as CipherUtil.xorDecode with base 0xEBD3, so char 0 uses 0xEBD3 and char 1 uses
	 * 0xEBD2.
	 */
	public static String xorDecode(String _str) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < _str.length(); i++) {  
			char buff = _str.charAt(i);
			int z = 0xEBD3;
			z = z ^ (i % 65535);
			buff = (char) (buff ^ z);
			str.append(buff);
		}
		return str.toString();
	}
}
