/*
 * Holds tunable VAD parameters as public mutable fields with defaults. toString serialises them to
 * a JSON object string, which is exactly what VadImpl.setConfig hands to the engine's init
 * together with the model directory.
 */
package com.obmetor.rsvad;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

	/**
	 * 默认配置
	 */
	public float speech_noise_thres = 0.6f;
	public int min_speech_length = 240;
	public int silence_detected_length = 300;
	public int rule1_min_trailing_silence = 480;
	public int rule2_min_trailing_silence = 1120;
	public int rule3_min_trailing_silence = 800;
	public int rule4_min_trailing_silence = 640;
	public int rule5_min_trailing_silence = 320;
	public int rule6_min_trailing_silence = 320;

	@NonNull
	@Override
	public String toString() {
		// Each JSON key matches its field name. JSONObject.put rejects non-finite numbers such as
		// a NaN threshold; in that case the catch returns Object.toString instead, so the caller
		// receives a non-JSON string.
		JSONObject json = new JSONObject();
		try {
			json.put("speech_noise_thres", speech_noise_thres);
			json.put("min_speech_length", min_speech_length);
			json.put("silence_detected_length", silence_detected_length);
			json.put("rule1_min_trailing_silence", rule1_min_trailing_silence);
			json.put("rule2_min_trailing_silence", rule2_min_trailing_silence);
			json.put("rule3_min_trailing_silence", rule3_min_trailing_silence);
			json.put("rule4_min_trailing_silence", rule4_min_trailing_silence);
			json.put("rule5_min_trailing_silence", rule5_min_trailing_silence);
			json.put("rule6_min_trailing_silence", rule6_min_trailing_silence);

			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return super.toString();
		}
	}
}
