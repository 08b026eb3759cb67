/*
 * The licence server's answer to an activation; its data carries the licence code that
 * ActivationCallback checks against the device.
 */
package com.obmetor.rsvad.verify;

public class LicenseResponse {
	public Data data;

	public static class Data {
		private final String licCode;

		public Data(String licCode) {
			this.licCode = licCode;
		}

		public String getLicCode() {
			return licCode;
		}
	}
}
