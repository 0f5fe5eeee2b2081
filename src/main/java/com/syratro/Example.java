/*
 * Command-line driver: the first argument picks a verb and the rest are passed by position to
 * CipherUtil or License. The cipher verbs take the key from args[1], and verify takes licence text
 * and an extension instead.
 */
package com.syratro;

// The library's example: java -cp target/classes com.syratro.Example VERB ARGS...
public final class Example {
	
	public static void main(String[] args) {
		// An empty args array throws ArrayIndexOutOfBoundsException here rather than printing
		// usage, and too few arguments fail the same way inside a case.
		switch (args[0]) {
			case "encrypt":
				// CipherUtil takes the text first and the key second, the reverse of the
				// command-line order.
				System.out.println(CipherUtil.encrypt(args[2], args[1]));
				break;
			case "decrypt":
				System.out.println(CipherUtil.decrypt(args[2], args[1]));
				break;
			case "encrypt-file":
				// File verbs print nothing; their result is written to the TARGET path.
				CipherUtil.encryptFile(args[2], args[3], args[1]);
				break;
			case "decrypt-file":
				CipherUtil.decryptFile(args[2], args[3], args[1]);
				break;
			case "verify":
				// Here args[1] is the licence text and args[2] the extension, not a key.
				License lic = License.verifyLicense(args[1], args[2]);
				System.out.println("loaded: " + lic.loaded);
				System.out.println("permitted: " + lic.permitted);
				System.out.println("message: " + lic.message);
				System.out.println("expired: " + lic.isExpired());
				System.out.println("days remaining: " + lic.daysRemaining());
				System.out.println("expiry: " + lic.formatExpiry());
				break;
			default:
				System.err.println("Usage: encrypt KEY TEXT | decrypt KEY TOKEN | encrypt-file KEY SOURCE TARGET | decrypt-file KEY SOURCE TARGET | verify LICENSE EXTENSION");
		}
	}
}
