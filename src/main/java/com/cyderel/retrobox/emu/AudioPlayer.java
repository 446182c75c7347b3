/*
 * Wraps a streaming 16-bit PCM AudioTrack for emulator sound, along with the music stream volume.
 * The sample rate comes from BiosHelper, falling back to 44100 when it reports 0. prepareTrack
 * must run before play, writeSamples, setSpeed or resume have any effect, since each of them first
 * checks the track for null. The buffer size is derived from one video frame's worth of samples at
 * the core frame rate, multiplied according to the latency level. Pausing only sets a flag that
 * makes writeSamples drop data; the track itself keeps its play state.
 */
package com.cyderel.retrobox.emu;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.cyderel.retrobox.BiosHelper;

public class AudioPlayer
{
	private final String tag = AudioPlayer.class.getSimpleName();
	private AudioManager audioManager; 	
	private AudioTrack audioTrack;
	private boolean paused;
	/**
	 * Total nanoseconds spent inside AudioTrack.write, accumulated and never reset here.
	 */
	private long totalWriteTime;

	/**
	 * Set from the track's head position after a speed change and advanced by half the shorts
	 * written, which counts frames for stereo data.
	 */
	private int playbackPosition;
	private int bufferSize;
	private int sampleRate = 44100;
	private boolean stereo;
	private AudioLatency latency;

	public enum AudioLatency
	{
		LOW, NORMAL, HIGH
	}
	
	public AudioPlayer(AudioManager manager, AudioLatency latency)
	{
		this.audioManager = manager;
		audioTrack = null; 		
		paused = false;		
		totalWriteTime = 0;
		playbackPosition = 0;
		bufferSize = 0;
		this.latency = latency;
		this.stereo = true;
		
		sampleRate = BiosHelper.getSampleRate(); 
		if(sampleRate == 0)
			sampleRate = 44100;
		Log.i(tag, "sound rate = " + sampleRate);
	}
	
	/**
	 * Fallback sizing uses the platform minimum; a negative minimum is an error code, so one
	 * frame's samples times 2 bytes times the channel count is used instead.
	 */
	private void createTrack(int channelConfig)
	{
		bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		bufferSize = (bufferSize >= 0)?(bufferSize):(computeBufferFrames() * 2 * (stereo?2:1));
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, 
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
	}
	
	/**
	 * Example: 44100 / 60 = 735, and adding 0.5 before truncation rounds to the nearest whole
	 * number; at 50 fps it gives 882.
	 */
	private int computeBufferFrames()
	{
		double coreFps = BiosHelper.getCoreFps();
		if(coreFps == 0.0)
		{
			Log.d(tag, "core fps is invalid");
			coreFps = 60;
		}
		return (int)((sampleRate / coreFps) + 0.5);
	}
	
	private void updatePlaybackPosition()
	{
		if(audioTrack != null)
		{
			try
			{
				playbackPosition = audioTrack.getPlaybackHeadPosition();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void prepareTrack()
	{
		int channelConfig = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		// Example: stereo at 44100 Hz and 60 fps gives 2 × 735 = 1470, then 2940 bytes per frame,
		// and NORMAL latency makes 23520 bytes.
		bufferSize = 2 * computeBufferFrames();
		bufferSize *= stereo ? 2 : 1;
		switch(latency)
		{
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
		
		// Dividing by 4 counts stereo 16-bit frames.
		Log.i(tag, "audio buffer size = " + bufferSize + "(samples = " + bufferSize / 4 + ")");
		try
		{
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, 
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			// A track that is left uninitialized, or whose constructor throws, is replaced by one
			// sized by createTrack.
			if(audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
			{
				audioTrack.release();
				createTrack(channelConfig);
			}
		} 
		catch (RuntimeException e) 
		{
			e.printStackTrace();
			createTrack(channelConfig);
		}
		
		// Restores the native rate, undoing any earlier setSpeed.
		audioTrack.setPlaybackRate(sampleRate);
	}
	
	public void setSpeed(double speed)
	{
		// Speeds above 1.0 are ignored; 0.5 at 44100 Hz sets 22050, and flush drops the data still
		// queued at the old rate.
		if(audioTrack != null && !(speed > 1.0))
		{
			int rate = (int) (sampleRate * speed);
			audioTrack.setPlaybackRate(rate);
			audioTrack.flush();
			updatePlaybackPosition();
		}
	}
	
	public void setVolume(float percent)
	{
		if(audioManager != null)
		{
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// percent is a fraction of the maximum: 0.5 with a maximum of 15 gives 7, and the
			// result is clamped to 0..max.
			int volume = (int) (percent * maxVolume);
			volume = (volume > maxVolume) ? maxVolume : volume;
			volume = (volume < 0) ? 0 : volume;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);		
		}
	}
	
	public void setVolume(int volume)
	{
		if(audioManager != null)
		{
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volume = (volume > maxVolume) ? maxVolume : volume;
			try
			{
				volume = (volume < 0) ? 0 : volume;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void setStereoVolume(int left, int right)
	{
		if(audioTrack != null)
		{
			float max = AudioTrack.getMaxVolume();
			float min = AudioTrack.getMinVolume();
			// left and right run 0 to 100 and map linearly onto the track's gain range; only the
			// upper end is clamped.
			float leftVolume = min + (max - min) * (left / 100.0f);
			float rightVolume = min + (max - min) * (right / 100.0f);
			leftVolume = (leftVolume > max) ? max : leftVolume;
			rightVolume = (rightVolume > max) ? max : rightVolume;
			
			audioTrack.setStereoVolume(leftVolume, rightVolume);
		}
	}
	
	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}
	
	public void writeSamples(short[] buffer, int size)
	{
		if(audioTrack != null && isPlaying())
		{
			long start = System.nanoTime();
			int written = audioTrack.write(buffer, 0, size);
			totalWriteTime += System.nanoTime() - start;
			playbackPosition += written / 2;
		}
	}
	
	public void play()
	{
		if(audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			audioTrack.play();
		}
	}

	public void stop()
	{
		if(audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			audioTrack.stop();
		}
	}
	
	public void release()
	{
		// An initialized track is stopped before release, while an uninitialized one is only
		// released; clearing the field makes later calls no-ops.
		if(audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			try
			{
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(audioTrack != null)
		{
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	public boolean isIdle()
	{
		if(audioTrack != null)
		{
			return audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING;
		}
		
		// Reports false, not idle, when no track exists.
		return false;
	}
	
	/**
	 * An uninitialized track is released, rebuilt and started, and an initialized one is started.
	 */
	public void resume() 
	{
		if(audioTrack != null)
		{
			int state = audioTrack.getState();
			switch(state)
			{
			case AudioTrack.STATE_UNINITIALIZED:
				audioTrack.release();
				prepareTrack();
				if(audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
					audioTrack.play();
				break;
			case AudioTrack.STATE_INITIALIZED:
				audioTrack.play();
				break;
			// Any other state, such as a static track lacking data, reloads static data before
			// playing.
			default:
				audioTrack.reloadStaticData();
				audioTrack.play();
				break;
			}
		}
	}

	public boolean isPlaying()
	{
		// Reflects only the paused flag, not the AudioTrack play state.
		return !paused;
	}
}
