/*
 * Streams PCM chunks to an AudioTrack from a dedicated looper thread. play() adds a chunk to a
 * concurrent queue and sends MSG_PLAY; the looper thread takes one chunk per message under the
 * lock, writes it out, and sends MSG_PLAY again until the queue is empty. At that point it
 * schedules MSG_PLAY_OVER after one second, which clears isPlaying and notifies the listener.
 * stop() clears the queue and pending messages, reports the stop from a new thread, and stops and
 * releases the track, releasing it under the same lock.
 */
package com.pellanex.sdk.resp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlayer {

    /**
     * Handler message codes: one chunk to play, and the end-of-playback timeout.
     */
    private final int MSG_PLAY = 101;
    private final int MSG_PLAY_OVER = 102;
    private String TAG = "AudioPlayer";
    private int bufferSize;
    private volatile AudioTrack audioTrack;
    private volatile Handler audioHandler;
    private AudioLooperThread audioLooperThread;
    private Context context;
    private List<byte[]> playList = new ArrayList<>();
    private AudioPlayStateChangeListener audioPlayStateChangeListener;
    private volatile boolean isPlaying = false;
    /**
     * The track's format, kept so that play after stop rebuilds the same track.
     */
    private int sampleRateInHz = 16000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Shared between the calling thread and the looper thread, hence the concurrent queue.
     */
    private Queue<byte[]> pendingChunks = new ConcurrentLinkedQueue<>();

    public AudioPlayer(int sampleRateInHz, int channelConfig, int audioFormat) {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,

                audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        startLooper();
    }

    /**
     * Keeps the application context, so rebuilding the track later does not hold on to the
     * caller's context.
     */
    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
        init(context);
    }

    /**
     * 初始化audioTrack类
     */
    private void init(Context context) {
        bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        // Builds a streaming track (16 kHz mono 16-bit unless the sample-rate constructor chose
        // another format) sized by the minimum buffer query on the previous line.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPositionNotificationPeriod(bufferSize);

        startLooper();

        // 获取音频管理器
        AudioManager audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 启动播放消息循环 (once: a rebuild after stop keeps the thread and its handler), and wait for
     * the handler so that play can post to it at once
     */
    private void startLooper() {
        if (audioLooperThread == null) {
            audioLooperThread = new AudioLooperThread();
            audioLooperThread.start();
        }
        while (audioHandler == null) Thread.yield();
    }

    /**
     * Reflects the track's own play state, not the isPlaying flag.
     */
    public boolean isPlaying() {
        return audioTrack == null ? false : audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * 播放音频
     *
     * @param data 音频数据
     */
    public void play(byte[] data) {

        // After stop has released the track, the next play rebuilds it on the same looper thread.
        if (audioTrack == null) {
            init(context);
        }
        pendingChunks.add(data);
        // The listener hears true only on the change from not playing to playing.
        if (isPlaying == false) {
            isPlaying = true;
            if (audioPlayStateChangeListener != null) {
                audioPlayStateChangeListener.onStateChange(true);
            }
        }
        audioHandler.sendEmptyMessage(MSG_PLAY);
    }

    public void setAudioPlayStateChangeListener(AudioPlayStateChangeListener audioPlayStateChangeListener) {
        this.audioPlayStateChangeListener = audioPlayStateChangeListener;
    }

    /**
     * 停止播放音频
     */
    public void stop() {
        Log.d(TAG, "stop");
        
        // Clearing the flag first lets the write loop on the looper thread exit.
        isPlaying = false;
       
        // 清空队列和待处理的消息
        pendingChunks.clear();
        
        audioHandler.removeMessages(MSG_PLAY);
        audioHandler.removeMessages(MSG_PLAY_OVER);

        isPlaying = false;
        // The listener gets false on a separate thread, not on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                if (audioPlayStateChangeListener != null) {
                    audioPlayStateChangeListener.onStateChange(isPlaying);
                }
            }
        }.start();

        // Stopping outside the lock halts output at once; the release below waits until the
        // current chunk's write loop has exited.
        if (audioTrack != null) {
            audioTrack.stop();
        }
        
        // 在锁内释放，避免播放线程访问已释放的 audioTrack
        synchronized (lock) {
            if (audioTrack != null) {
                audioTrack.release(); // 释放内部缓冲区
                audioTrack = null;
            }
        }
    }

    public interface AudioPlayStateChangeListener {
        void onStateChange(boolean playing);
    }

    /**
     * Guards the track both during a chunk's playback on the looper thread and during its release
     * in stop.
     */
    private final Object lock = new Object();
    public class AudioLooperThread extends Thread {
        private AudioLooperThread() {}

        @Override
        public void run() {
            super.run();
            Looper.prepare();
            // Created after Looper.prepare, so its messages are handled on this thread.
            audioHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_PLAY:
                        {
                            synchronized(lock) {
                                
                                // Fresh play work cancels a pending end-of-playback timeout.
                                audioHandler.removeMessages(MSG_PLAY_OVER);
                                Log.i(TAG, "play---111---");
                                byte[] queueData = pendingChunks.poll();
                                if (queueData == null) {
                                    Log.i(TAG, "play data == null");
                                    // One-second grace period: if no MSG_PLAY arrives before it
                                    // fires, playback is reported as over.
                                    audioHandler.sendEmptyMessageDelayed(MSG_PLAY_OVER, 1000);
                                    break;
                                }

                                // 检查 audioTrack 是否有效，并且状态为播放，如果不是则不执行播放逻辑
                                if (audioTrack != null && isPlaying) {
                                    // In stream mode the blocking write queues data into the
                                    // playing track.
                                    audioTrack.play();
                                    int playSize = queueData.length;
                                    // Subtracts the count returned by each write until the counter
                                    // reaches zero or playback stops; a 3200-byte chunk with a
                                    // first return of 2048 leaves 1152 for the next pass, written
                                    // from offset 2048.
                                    while (playSize > 0 && audioTrack != null && isPlaying) {
                                        try {
                                            playSize -= audioTrack.write(queueData, queueData.length - playSize, playSize);
                                        } catch (Exception e) {
                                            Log.e(TAG, "play---Exception---" + e.getMessage());
                                        }
                                    }
                                    Log.i(TAG, "play---end---");
                                }
                                
                                // Keeps the loop going: each handled chunk triggers the next
                                // message, until the queue runs empty and the timeout branch takes
                                // over.
                                audioHandler.sendEmptyMessage(MSG_PLAY);
                                
                            }
                        }
                        break;
                        case MSG_PLAY_OVER:
                            // Runs on the looper thread, one second after the queue was found
                            // empty.
                            isPlaying = false;
                            Log.i(TAG, "MSG_PLAY_OVER");
                            if (audioPlayStateChangeListener != null) {
                                audioPlayStateChangeListener.onStateChange(isPlaying);
                            }
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }
}
