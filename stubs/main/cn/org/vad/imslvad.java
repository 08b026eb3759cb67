/*
 * Stand-in for the native voice-activity engine (not the vendor's library): a pure-Java energy
 * detector over 16 kHz float samples in 10 ms frames. A frame is speech when its RMS / 0.1
 * (capped at 1) reaches speech_noise_thres. vad_status turns 1 after min_speech_length ms of
 * speech and back to 0 after rule1_min_trailing_silence ms of silence; vad_silence_status is 1
 * while silence has lasted silence_detected_length ms. init takes the config JSON of
 * Config.toString and must come before any audio.
 */
package cn.org.vad;

import org.json.JSONException;
import org.json.JSONObject;

public class imslvad {
	private static final int FRAME = 160;
	private static final int FRAME_MS = 10;
	private static volatile JSONObject config;

	private final float[] frame = new float[FRAME];
	private int filled;
	private int speechMs;
	private int silenceMs;
	private int status;

	public static void init(String modelDir, String configJson) {
		try {
			config = new JSONObject(configJson);
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad VAD config for " + modelDir, e);
		}
	}

	public void acceptwaveform(float[] samples) {
		JSONObject c = config;
		if (c == null) throw new IllegalStateException("imslvad.init not called");
		for (float s : samples) {
			frame[filled++] = s;
			if (filled == FRAME) {
				filled = 0;
				step(c);
			}
		}
	}

	private void step(JSONObject c) {
		double sum = 0;
		for (float s : frame) sum += s * s;
		double score = Math.min(1.0, Math.sqrt(sum / FRAME) / 0.1);
		if (score >= c.optDouble("speech_noise_thres", 0.6)) {
			speechMs += FRAME_MS;
			silenceMs = 0;
			if (status == 0 && speechMs >= c.optInt("min_speech_length")) status = 1;
		} else {
			silenceMs += FRAME_MS;
			if (status == 0) speechMs = 0;
			else if (silenceMs >= c.optInt("rule1_min_trailing_silence")) {
				status = 0;
				speechMs = 0;
			}
		}
	}

	public int vad_status() {
		return status;
	}

	public int vad_silence_status() {
		return silenceMs >= config.optInt("silence_detected_length") ? 1 : 0;
	}

	public void vad_status_reset() {
		status = 0;
		speechMs = 0;
	}

	public void vad_reset() {
		vad_status_reset();
		silenceMs = 0;
		filled = 0;
	}
}
