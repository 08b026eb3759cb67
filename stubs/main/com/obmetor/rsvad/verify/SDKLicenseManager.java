/*
 * Stand-in for the licence activation server's client (not the vendor's). It always refuses:
 * activate answers onError with REFUSED (4003), or MISSING_LICENSE (4001) when no licence code is
 * given, naming the machine id it was asked for. No licence data is ever produced.
 */
package com.obmetor.rsvad.verify;

import android.content.Context;

public final class SDKLicenseManager {
	public static final int MISSING_LICENSE = 4001;
	public static final int REFUSED = 4003;
	private static SDKLicenseManager instance;

	public interface LicenseCallback {
		void onSuccess(LicenseResponse.Data data);

		void onError(int code, String message);
	}

	private SDKLicenseManager() {
	}

	public static synchronized SDKLicenseManager getInstance(Context context) {
		if (instance == null) instance = new SDKLicenseManager();
		return instance;
	}

	public void activate(String licCode, String machineId, LicenseCallback callback) {
		if (licCode == null || licCode.isEmpty()) {
			callback.onError(MISSING_LICENSE, "no licence code for machine " + machineId);
		} else {
			callback.onError(REFUSED, "licence refused for machine " + machineId);
		}
	}
}
