/*
 * Last step of VadImpl.init, reached only after the licence was accepted: with the models in place
 * it creates the engine, configures it with the init Config (defaults when none was given), marks
 * the VadImpl running and reports success; a model error goes to the InitCallback's onFailure.
 */
package com.obmetor.rsvad;

import cn.org.vad.imslvad;

import java.io.File;

final class ModelInitCallback {
	private final ActivationCallback activation;

	ModelInitCallback(ActivationCallback activation) {
		this.activation = activation;
	}

	void onModelsReady(File modelDir) {
		VadImpl vad = activation.vadImpl;
		Config config = activation.config != null ? activation.config : new Config();
		synchronized (vad.lock) {
			vad.engine = new imslvad();
			imslvad.init(modelDir.getAbsolutePath(), config.toString());
		}
		vad.running.set(true);
		if (activation.callback != null) {
			activation.callback.onSuccess();
		}
	}

	void onError(int code, String message) {
		if (activation.callback != null) {
			activation.callback.onFailure(code, message);
		}
	}
}
