/*
 * Outcome of VadImpl.init: onSuccess once the licence is accepted and the engine runs, onFailure
 * with the licence or model error's code otherwise.
 */
package com.obmetor.rsvad;

public interface InitCallback {
	void onSuccess();

	void onFailure(int code, String message);
}
