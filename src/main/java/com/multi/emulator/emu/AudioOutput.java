/*
 * Plays emulator sound through a streaming 16-bit PCM AudioTrack on the music stream. createTrack
 * must run first: it sizes the buffer from the samples per video frame, the channel count and the
 * Latency setting, and falls back to the platform minimum buffer when that track fails to
 * initialize. After that, play, pause, ensurePlaying and release manage the track, and
 * writeSamples pushes samples only while the flag set by setPaused is false. The two setVolume
 * overloads change the device-wide music stream volume through AudioManager rather than the track.
 */
package com.multi.emulator.emu;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.multi.emulator.EmulatorCore;

public class AudioOutput {
    private final String tag = AudioOutput.class.getSimpleName();

    private AudioTrack track;
    /**
     * Nominal output rate; the constructor replaces it with the core's rate, or keeps 44100 when
     * the core reports 0.
     */
    private int sampleRate = 44100;
    /**
     * Set only by setPaused and read by isActive; it is independent of the track's own play state,
     * which isPaused reports.
     */
    private boolean paused;
    private long writeTimeNanos;
    private boolean stereo;

    /**
     * Approximate frame position: writeSamples adds to it and updatePlaybackPosition overwrites it
     * with the track's head position.
     */
    private int playedFrames;
    private int bufferSize;

    private AudioManager audioManager;
    private Latency latency;

    public AudioOutput(AudioManager audioManager, Latency latency) {
        this.audioManager = audioManager;
        this.track = null;
        this.paused = false;
        this.writeTimeNanos = 0;
        this.playedFrames = 0;
        this.bufferSize = 0;
        this.latency = latency;
        this.stereo = true;

        this.sampleRate = EmulatorCore.getSampleRate();
        if (sampleRate == 0) sampleRate = 44100;

        Log.d(tag, "sound rate = " + this.sampleRate);
    }

    /**
     * ％シミュレーションサウンドストリームを再作成します.
     *
     * @param channelConfig サウンドチャンネルの設定
     */
    private void recreateTrack(int channelConfig) {
        // getMinBufferSize returns a negative error code for unsupported parameters; the size then
        // falls back to one video frame of 16-bit samples, e.g. 735 × 2 bytes × 2 channels = 2940
        // bytes at 44100 Hz, 60 Hz, stereo.
        bufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);

        if (bufferSize < 0) {
            bufferSize = computeFrameSize() * 2 * (stereo ? 2 : 1);
        }

        track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * ％フレーム毎の音データ数を計算します.
     *
     * @return フレーム毎のサンプル数
     */
    private int computeFrameSize() {
        // A refresh rate of 0 is treated as 60 Hz, which also keeps the division below finite.
        double u = EmulatorCore.getRefreshRate();

        if (u == 0.0) {
            u = 60.0;
        }

        // Rounds to the nearest sample count: 44100 / 60 = 735.0, plus 0.5 gives 735.5, truncated
        // to 735.
        return (int) (sampleRate / u + 0.5);
    }

    /**
     * ％playedFramesの内部カウンターを更新します.
     */
    private void updatePlaybackPosition() {
        if (this.track == null) {
            return;
        }

        try {
            this.playedFrames = this.track.getPlaybackHeadPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * ％オーディオストリームを構築します。バッファサイズはフレーム毎のサンプル数、モノ/ステレオ、レイテンシー設定から決まります.
     */
    public void createTrack() {
        final int channelConfig =
                this.stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

        // Bytes per video frame are the samples × 2 bytes per 16-bit sample × the channel count,
        // then scaled by latency, e.g. 2940 × 8 = 23520 bytes for NORMAL at 44100 Hz, 60 Hz,
        // stereo.
        bufferSize = computeFrameSize() * 2 * (stereo ? 2 : 1);

        switch (latency) {
            case LOW:
                bufferSize *= 4;
                break;
            case HIGH:
                bufferSize *= 16;
                break;
            case NORMAL:
            default:
                bufferSize *= 8;
                break;
        }

        // The logged sample count divides by 4, the bytes in one stereo 16-bit frame.
        Log.d(tag, "audio buffer size = " + bufferSize + "(samples = " + bufferSize / 4 + ")");

        try {
            this.track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    this.sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);

            // If the requested size is rejected, the track is released and rebuilt with the
            // platform minimum buffer.
            if (this.track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                this.track.release();
                recreateTrack(channelConfig);
            }

        } catch (RuntimeException e) {

            e.printStackTrace();
            recreateTrack(channelConfig);
        }

        // Sets the nominal rate that setSpeed later scales down from.
        this.track.setPlaybackRate(sampleRate);
    }

    /**
     * ％オーディオ再生の速度を設定します.
     *
     * @param v 現在のフレームレートと比較して再生速度
     */
    public void setSpeed(double v) {
        if (track == null) return;
        // Only slowing down is applied; speeds above 1.0 leave the rate unchanged. E.g. v = 0.5 at
        // 44100 Hz gives 22050 Hz.
        if (v > 1.0) return;

        int sr = (int) (sampleRate * v);
        track.setPlaybackRate(sr);
        // flush drops the samples queued at the old rate, and the position counter is then re-read
        // from the track.
        track.flush();
        updatePlaybackPosition();
    }

    /**
     * %既定のオーディオ出力のボリュームを1.0から調節します.
     * 　※注：これはデバイス全体のボリュームができます.
     *
     * @param volume ボリュームレベル、1.0から調整
     */
    public void setVolume(float volume) {
        if (this.audioManager == null) {
            return;
        }
        int streamMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the stream maximum by the fraction and clamps the result to 0..max, e.g. max 15
        // and volume 0.5 give 7; volume 1.2 gives 18, capped at 15.
        int streamVolume = (int) (streamMaxVolume * volume);

        if (streamVolume > streamMaxVolume) {
            streamVolume = streamMaxVolume;
        }

        if (streamVolume < 0) streamVolume = 0;

        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
    }

    /**
     * ％既定のオーディオ出力デバイスのボリュームを設定します.
     * 　※注意: これはデバイス全体のボリュームができます.
     *
     * @param volume ボリュームレベル
     */
    public void setVolume(int volume) {
        if (audioManager == null) return;

        // Clamps the absolute volume index into 0..the stream maximum before applying it.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume > max) volume = max;
        if (volume < 0) volume = 0;
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * % AudioTrackの左右チャンネルの音量をパーセントで設定します.
     *
     * @param l 左チャンネルとの音量設定
     * @param r 右チャンネルとの音量設定
     */
    public void setChannelVolumes(int l, int r) {
        if (track == null) return;

        float max = AudioTrack.getMaxVolume();
        float min = AudioTrack.getMinVolume();
        float range = max - min;

        // Maps a percentage onto the track's gain range, e.g. with min 0 and max 1, l = 50 gives
        // 0.5; values above 100 are capped at max.
        float left = min + range * ((float) l / 100.0f);
        float right = min + range * ((float) r / 100.0f);

        if (left > max) left = max;
        if (right > max) right = max;

        track.setStereoVolume(left, right);
    }

    /**
     * ％オーディオ再生をポーズ/再開します.
     *
     * @param paused trueの場合、音の書き込みを止めます.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * ％PCMオーディオ・ストリームに音を書きます.
     *
     * @param samples オーディオサンプル
     * @param count サンプルの数
     */
    public void writeSamples(short[] samples, int count) {
        if (track == null) return;

        // Samples written while paused are dropped, not queued.
        if (!isActive()) return;

        long t1 = System.nanoTime();
        // write returns the number of shorts written; half of that is added as frames, at two
        // shorts per stereo frame.
        int ns = track.write(samples, 0, count);
        long t2 = System.nanoTime();

        // Accumulates the time spent blocked inside write.
        writeTimeNanos += (t2 - t1);
        playedFrames += ns / 2;
    }

    /**
     * オーディオストリームの再生を開始します.
     */
    public void play() {
        if (track == null || track.getState() == AudioTrack.STATE_UNINITIALIZED) return;
        track.play();
    }

    public void resume() {
        play();
    }

    /**
     * ％オーディオ再生の一時停止.
     */
    public void pause() {
        if (track == null) return;

        // stop is issued only to a playing track; a paused or stopped one is left as it is.
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.stop();
        }
    }

    /**
     * 全体的なバッファと内部操作を解放します.
     */
    public void release() {
        // Stops, releases and clears an initialized track. An uninitialized one cannot be stopped,
        // so it is only released and cleared.
        if (track == null) return;

        if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
            try {
                track.stop();
                track.release();
                track = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            track.release();
            track = null;
        }
    }

    /**
     * True when the track exists and is not playing.
     */
    public boolean isPaused() {
        // Reports the track's play state and does not consult the paused flag; with no track it
        // returns false.
        if (track == null) return false;
        final int st = track.getPlayState();

        if (st != AudioTrack.PLAYSTATE_PLAYING) {
            return true;
        }
        return false;
    }

    /**
     * オーディオストリーム構築した場合、それを再生して確認し、確保してください.
     */
    public void ensurePlaying() {
        if (track == null) return;
        final int state = track.getState();

        // An uninitialized track is released, rebuilt through createTrack and started only if the
        // rebuild initialized. Any other track that is not playing, such as one stopped by pause,
        // is started.
        if (state == AudioTrack.STATE_UNINITIALIZED) {

            track.release();
            createTrack();
            if (track.getState() != android.media.AudioTrack.STATE_UNINITIALIZED) {
                track.play();
            }
        } else if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.reloadStaticData();
            track.play();
        }
    }

    /**
     * % なし場合はアクティブな再生中.
     *
     * @return ポーズされていない場合はtrue
     */
    public boolean isActive() {
        // Reflects only the flag from setPaused, not the track state.
        return !paused;
    }

    /**
     * オーディオバッファサイズ列挙型
     */
    public enum Latency {
        LOW,
        NORMAL,
        HIGH,
    }
}
