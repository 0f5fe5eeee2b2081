/*
 * Checks that License.verifyLicense reports an unloaded, refused licence for input that is not
 * Base64 and for a CipherUtil token made under an unrelated key.
 */
package com.syratro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class LicenseTest {
	
	@Test
	void unreadableLicencesAreRefused() {
		String token = CipherUtil.encrypt("not a licence", "0123456789abcdef");
		for (String text : new String[] {"not base64!", token}) {
			License lic = License.verifyLicense(text, "ext");
			assertFalse(lic.loaded);
			assertFalse(lic.permitted);
			assertFalse(lic.message.isEmpty());
			// With nothing loaded, the expiry helpers must return neutral values: not expired,
			// zero days and empty text.
			assertFalse(lic.isExpired());
			assertEquals(0, lic.daysRemaining());
			assertEquals("", lic.formatExpiry());
		}
	}
}
