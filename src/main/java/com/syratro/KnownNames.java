/*
 * Returns the local host name and canonical name, or an empty array when the local host cannot be
 * resolved, so callers never receive null.
 */
package com.syratro;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class KnownNames {
	
	// The names this machine goes by: its host name and its fully qualified name
	static String[] all() {
		try {
			InetAddress local = InetAddress.getLocalHost();
			return new String[] {local.getHostName(), local.getCanonicalHostName()};
		} catch (UnknownHostException e) {
			return new String[] {};
		}
	}
}
