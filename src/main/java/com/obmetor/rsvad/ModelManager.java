/*
 * Puts the detector's model files in the "models" folder under the app's files dir (the folder
 * VadImpl.setConfig hands to the engine), copying any the app ships under assets/models, then
 * reports the folder to the ModelInitCallback.
 */
package com.obmetor.rsvad;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ModelManager {
	private final Context context;

	ModelManager(Context context) {
		this.context = context.getApplicationContext();
	}

	void initializeModels(ModelInitCallback callback) {
		File modelDir = new File(context.getFilesDir(), "models");
		try {
			if (!modelDir.isDirectory() && !modelDir.mkdirs()) {
				throw new IOException("cannot create " + modelDir);
			}
			String[] names = context.getAssets().list("models");
			for (String name : names == null ? new String[0] : names) {
				File target = new File(modelDir, name);
				if (target.exists()) continue;
				try (InputStream in = context.getAssets().open("models/" + name);
					 OutputStream out = new FileOutputStream(target)) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				}
			}
			callback.onModelsReady(modelDir);
		} catch (IOException e) {
			L.e("ModelManager", "model init failed", e);
			callback.onError(4005, "ERROR_MODEL_INIT: " + e.getMessage());
		}
	}
}
