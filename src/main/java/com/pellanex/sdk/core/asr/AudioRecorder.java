/*
 * Collects raw audio from the SDK's shared recorder and passes it to the callback in chunks of at
 * least sendSize bytes, optionally copying every byte to a debug file. startRecording registers
 * the data listener once the recorder reports it has started, and removes it on error or stop.
 * stopRecording flushes the last partial chunk, stops the recorder, clears its listeners and
 * closes the debug file.
 */
package com.pellanex.sdk.core.asr;

import android.content.Context;
import android.os.Environment;

import bm.Logger;

import com.pellanex.sdk.SdkHolder;
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder;

import org.jetbrains.annotations.Nullable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class AudioRecorder {
    private static final String TAG = "SpeechProcessAudioRecoder";
    public static final int SAMPLE_RATE_IN_HZ = 16000;
    public static final int audioSendIntervalMs = 240;//每条音频发送间隔时间(ms)

    /**
     * 7680 bytes equals 240 ms at 16000 Hz if each sample is two bytes (16000 × 0.24 × 2).
     */
    public int sendSize = 7680; // 240ms缓存一次数据
    public static boolean enableDebugSaveToFile = false;

    /**
     * Accumulates recorder output until it reaches sendSize; reset after each chunk is handed off.
     */
    ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
    private IVoiceRecordCallback iVoiceRecordCallback;
    private BufferedOutputStream fileOutputStream;
    private File currentRecordFile;

    /**
     * Returns "" without a context. Otherwise it uses the app's external files directory when
     * storage is mounted and that directory exists, and falls back to internal files.
     */
    private String getFileRoot() {
        if (SdkHolder.getInstance().getContext() == null) {
            return "";
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File external = SdkHolder.getInstance().getContext().getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return SdkHolder.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    public void startRecording(Context context, IVoiceRecordCallback iVoiceRecordCallback) {
        this.iVoiceRecordCallback = iVoiceRecordCallback;
        // Each recording gets its own file named to the second. If the stream cannot be opened it
        // stays null, and the listener then skips writing.
        if (enableDebugSaveToFile) {
            String fileRoot = getFileRoot();
            File debugDir = new File(fileRoot, "debugrecord");
            if (!debugDir.exists()) {
                debugDir.mkdirs();
            }

            // 一次录音一个文件
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timestamp = dateFormat.format(new Date());
            String fileName = "record_" + timestamp + ".data";
            currentRecordFile = new File(debugDir, fileName);

            Logger.i("SpeechProcessAudioRecoder", "currentRecordFile =" + currentRecordFile.getAbsolutePath());
            try {
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(currentRecordFile));
            } catch (Exception e) {
                e.printStackTrace();
                fileOutputStream = null; // 标记输出流不可用
            }
        }
        BaseAudioRecorder.AudioDataFiredListener audioDataFiredListener = audioDataFired -> {
            try {
                audioBuffer.write(audioDataFired);
                if (enableDebugSaveToFile && fileOutputStream != null) {
                    fileOutputStream.write(audioDataFired);
                }
                // Whole arrays are appended before the size check, so chunks can be larger than
                // sendSize. For example, with 5000-byte arrays nothing is sent after the first,
                // then 10000 bytes are sent after the second.
                if (audioBuffer.size() >= sendSize && this.iVoiceRecordCallback != null) {
                    byte[] buffer = audioBuffer.toByteArray();
                    this.iVoiceRecordCallback.onVoiceRecord(buffer);
                    //清空缓存
                    audioBuffer.reset();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // The listener is attached only after the recorder reports it has started, so no data
        // arrives before that.
        SdkHolder.getInstance().getRecorder().startRecording(new IBaseAudioRecorder.RecorderStateListener() {
            @Override
            public void onStarted() {

                // The no-argument start event is routed to the same handler with fixed values, so
                // both paths attach the listener.
                onStarted("raw", "raw", 0 , 0);
            }

            @Override
            public void onStarted(@NotNull String format, @NotNull String codec, int opusInputPackageSize, int opusOutputPackageSize) {
                SdkHolder.getInstance().getRecorder().addOnAudioDataFiredListener(audioDataFiredListener);

            }

            @Override
            public void onError(@Nullable String message) {
                // On error the listener is detached and code 1000 is reported along with the
                // recorder's message.
                SdkHolder.getInstance().getRecorder().removeOnAudioDataFiredListener(audioDataFiredListener);
                if (AudioRecorder.this.iVoiceRecordCallback != null) {
                    AudioRecorder.this.iVoiceRecordCallback.onRecordError(1000, "audioRecoder error： " + message);
                }
            }

            @Override
            public void onFileSaved(@Nullable String path) {
                if (AudioRecorder.this.iVoiceRecordCallback != null) {
                    AudioRecorder.this.iVoiceRecordCallback.onFileSaved(path);
                }
            }

            @Override
            public void onStopped() {
                SdkHolder.getInstance().getRecorder().removeOnAudioDataFiredListener(audioDataFiredListener);
                if (AudioRecorder.this.iVoiceRecordCallback != null) {
                    AudioRecorder.this.iVoiceRecordCallback.onStop();
                }
            }
        }, "translate");
    }

    public void stopRecording() {
        // Audio shorter than sendSize left in the buffer is delivered before the recorder stops,
        // so the tail of the recording is not lost.
        if (iVoiceRecordCallback != null && audioBuffer.size() > 0) {
            byte[] buffer = audioBuffer.toByteArray();
            iVoiceRecordCallback.onVoiceRecord(buffer);
            //清空缓存
            audioBuffer.reset();
        }
        SdkHolder.getInstance().getRecorder().stopRecording();
        SdkHolder.getInstance().getRecorder().clearListeners();
        try {
            if (enableDebugSaveToFile) {
                if (fileOutputStream != null) {
                    // Flushing before close writes out any bytes still held in the buffered
                    // stream; nulling it keeps later writes from using a closed stream.
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
