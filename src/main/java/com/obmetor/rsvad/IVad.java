/*
 * The voice-activity detector's API, implemented by VadImpl: feed audio, read the speech and
 * silence status, reset, reconfigure, and init behind the licence activation.
 */
package com.obmetor.rsvad;

import android.content.Context;

public interface IVad {
	void acceptwaveform(float[] buffer);

	void acceptwaveform(short[] buffer);

	void acceptwaveform(byte[] buffer);

	int vad_status();

	int vad_silence_status();

	void vad_status_reset();

	void reset();

	void setConfig(Config config);

	void setSpeechStartSensitivity(int sensitivity);

	void init(Context context, String licCode, Config config, InitCallback callback);
}
