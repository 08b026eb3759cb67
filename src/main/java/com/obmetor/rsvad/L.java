/*
 * The detector's log calls, written through the SDK's logger (errors with their stack trace).
 */
package com.obmetor.rsvad;

import bm.Logger;

import com.pellanex.sdk.ErrorLogger;

public final class L {
	private L() {
	}

	public static void d(String tag, String msg) {
		Logger.debug(tag, msg);
	}

	public static void i(String tag, String msg) {
		Logger.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Logger.warn(tag, msg);
	}

	public static void e(String tag, String msg, Throwable e) {
		ErrorLogger.log(e, new StringBuilder(msg).append(": "), tag);
	}
}
