/*
 * Wraps a native VAD engine behind IVad. Audio arrives as floats, 16-bit shorts or little-endian
 * PCM bytes, is normalised to floats, and is fed to the engine under one lock that also serialises
 * status queries, resets and reconfiguration. Feeding and status calls stop once three errors have
 * gone through logError, and stay stopped until reset clears the counter. init runs license
 * activation on a new thread and passes its outcome to ActivationCallback.
 */
package com.obmetor.rsvad;

import android.content.Context;

import cn.org.vad.imslvad;

import com.lic.RsLic;
import com.obmetor.rsvad.verify.DeviceIdentifierGenerator;
import com.obmetor.rsvad.verify.SDKLicenseManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VadImpl implements IVad {
	public imslvad engine;
	public Context context;
	public final Object lock = new Object();
	public final AtomicBoolean running = new AtomicBoolean(false);
	public SDKLicenseManager licenseManager;
	/**
	 * Incremented only by logError. Once it reaches MAX_ERRORS_BEFORE_DISABLE, feedSamples,
	 * vad_status and vad_silence_status return without touching the engine.
	 */
	public final AtomicInteger errorCount = new AtomicInteger(0);
	private static final int MAX_ERRORS_BEFORE_DISABLE = 3;
	public static String modelName = "asr";

	@Override
	public void acceptwaveform(float[] buffer) {
		if (buffer == null || buffer.length == 0) return;
		// A single NaN or infinite sample drops the whole buffer, not just that sample.
		for (float f : buffer) {
			if (Float.isNaN(f) || Float.isInfinite(f)) {
				L.w("VadImpl", "Invalid audio sample detected, skipping");
				return;
			}
		}
		feedSamples(buffer);
	}

	@Override
	public void acceptwaveform(short[] buffer) {
		if (buffer == null || buffer.length == 0) return;

		try {
			float[] floatBuffer = new float[buffer.length];
			for (int i = 0; i < buffer.length; i++) {
				// Dividing by 32768 maps −32768..32767 onto −1.0 up to about 0.99997. For example,
				// 16384 becomes 0.5.
				floatBuffer[i] = buffer[i] / 32768.0f;
			}
			feedSamples(floatBuffer);
		} catch (Exception e) {
			logError("acceptwaveform(short[])", e);
		}
	}

	@Override
	public void acceptwaveform(byte[] buffer) {
		// An odd length is rejected whole, because its last byte would be only half a sample.
		if (buffer == null || buffer.length == 0 || buffer.length % 2 != 0) return;

		try {
			// 16 位小端 PCM 转换为 [-1, 1) 的浮点样本
			short[] shortBuffer = new short[buffer.length / 2];
			// In little-endian order the low byte comes first, so the bytes 0x00 0x40 form 16384,
			// which the loop below turns into 0.5.
			ByteBuffer.wrap(buffer)
					.order(ByteOrder.LITTLE_ENDIAN)
					.asShortBuffer()
					.get(shortBuffer);

			float[] floatBuffer = new float[shortBuffer.length];
			for (int i = 0; i < shortBuffer.length; i++) {
				floatBuffer[i] = shortBuffer[i] / 32768.0f;
			}

			feedSamples(floatBuffer);
		} catch (Exception e) {
			logError("acceptwaveform(byte[])", e);
		}
	}

	public final void feedSamples(float[] samples) {
		// These flags are checked before taking the lock, so a stopped or disabled instance
		// returns without waiting on other callers.
		if (!running.get() || errorCount.get() >= MAX_ERRORS_BEFORE_DISABLE) return;

		synchronized (lock) {
			try {
				if (engine != null) {
					engine.acceptwaveform(samples);
				}
			} catch (Throwable e) {
				logError("acceptwaveform", e);
			}
		}
	}

	@Override
	public int vad_status() {
		if (!running.get() || errorCount.get() >= MAX_ERRORS_BEFORE_DISABLE) return 0;

		synchronized (lock) {
			try {
				// Stopped, disabled, engine-less and failed calls all return 0, which callers
				// cannot distinguish from a real 0 status.
				return engine != null ? engine.vad_status() : 0;
			} catch (Exception e) {
				logError("vad_status", e);
				return 0;
			}
		}
	}

	@Override
	public int vad_silence_status() {
		if (!running.get() || errorCount.get() >= MAX_ERRORS_BEFORE_DISABLE) return 0;

		synchronized (lock) {
			try {
				return engine != null ? engine.vad_silence_status() : 0;
			} catch (Exception e) {
				logError("vad_silence_status", e);
				return 0;
			}
		}
	}

	@Override
	public void vad_status_reset() {
		if (running.get()) {
			synchronized (lock) {
				try {
					if (engine != null) {
						engine.vad_status_reset();
					}
				} catch (Exception e) {
					logError("vad_status_reset", e);
				}
			}
		}
	}

	@Override
	public void reset() {
		synchronized (lock) {
			try {
				if (engine != null) {
					engine.vad_reset();
				}
				// The counter is cleared only when vad_reset returns normally. If vad_reset
				// throws, logError adds another error instead.
				errorCount.set(0);
			} catch (Exception e) {
				logError("reset", e);
			}
		}
	}

	@Override
	public void setConfig(Config config) {
		if (context != null) {
			synchronized (lock) {
				try {
					if (engine != null) {
						// The model directory is the "models" folder under the app's files dir,
						// and the config travels as the JSON string built by Config.toString.
						File modelDir = new File(context.getApplicationContext().getFilesDir(), "models");
						imslvad.init(modelDir.getAbsolutePath(), config.toString());
					}
				} catch (Exception e) {
					logError("setConfig", e);
				}
			}
		}
	}

	@Override
	public void setSpeechStartSensitivity(int sensitivity) {
	}

	public final void logError(String method, Throwable e) {
		// incrementAndGet gives this error's ordinal. The disable warning is logged on the third
		// error and again on each later one.
		int errors = errorCount.incrementAndGet();
		L.e("VadImpl", String.format("VAD error in %s (#%d): %s", method, errors, e.getMessage()), e);

		if (errors >= MAX_ERRORS_BEFORE_DISABLE) {
			L.w("VadImpl", "VAD disabled due to repeated errors");
		}
	}

	/**
	 * Any exception from the activation setup is reported as 4004 ERROR_INVALID_LICENSE, whatever
	 * its real cause.
	 */
	private void initSafely(String licCode, Config config, InitCallback callback) {
		try {
			startActivation(licCode, config, callback);
		} catch (Exception e) {
			L.e("VadImpl", "VAD initialization failed", e);
			if (callback != null) {
				callback.onFailure(4004, "ERROR_INVALID_LICENSE");
			}
		}
	}
	@Override
	public void init(Context context, String licCode, Config config, InitCallback callback) {
		// The context must be stored before the thread starts, because startActivation reads it.
		this.context = context;
		L.d("VadImpl", "init start");
		licenseManager = SDKLicenseManager.getInstance(context);
		// init returns immediately, and its outcome arrives only through the callback, which may
		// run on another thread.
		new Thread(() -> initSafely(licCode, config, callback)).start();
	}

	public final void startActivation(String licCode, Config config, InitCallback callback) {
		L.d("VadImpl", "init start run");
		// The fingerprint feeds the machine-id derivation and is also handed to
		// ActivationCallback, where it serves as the key for the auth check.
		String fingerprint = DeviceIdentifierGenerator.getDeviceUniqueId(context);
		String machine_id = RsLic.GetMachineId(fingerprint);
		L.i("VadImpl", "machine_id :" + machine_id + ";fingerprint:" + fingerprint);
		licenseManager.activate(licCode, machine_id, new ActivationCallback(this, fingerprint, config, callback));
	}
}
