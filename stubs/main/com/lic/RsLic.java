/*
 * Stand-in for the native licence checker (not the vendor's library). The machine id is the
 * SHA-256 (hex) of the fingerprint. This stand-in holds no vendor key to verify a licence code
 * with, so CheckAuth never accepts one: the status is 1 for a missing code, 2 for any other, and
 * -1 before any check. 0 (accepted) is never reached.
 */
package com.lic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class RsLic {
	private static volatile int authStatus = -1;

	private RsLic() {
	}

	public static String GetMachineId(String fingerprint) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(fingerprint.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void CheckAuth(String fingerprint, String model, String licCode) {
		authStatus = licCode == null || licCode.isEmpty() ? 1 : 2;
	}

	public static int GetAuthStatus() {
		return authStatus;
	}
}
