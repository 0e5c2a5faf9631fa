/*
 * Plays short sound effects and one looping track. Construction loads every resource in R.raw into
 * a SoundPool, with parallel arrays mapping resource ids to pool sound ids that playSound
 * searches. The loop uses a separate MediaPlayer created anew by each startLoopSound. Both paths
 * are gated by the enabled flag set through mute and by mVolume, which reinitialising the pool
 * resets.
 */
package evvadex.enginea;

import evvadex.jewels.Hub;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;

public class SoundManager {
	
	private static SoundManager mObj = null;


	private SoundPool soundPool;

	private boolean enabled = true; 
	private int[] resIdArray = null;
	private int[] sndIdArray = null;

	private MediaPlayer mPlayer = null;
	private float mVolume = 0;

	private SoundManager() {
		initManager();
	}

	public static SoundManager Init() {
          if (mObj == null) {
              mObj = new SoundManager();
          }
          return mObj;
      }

  	/**
  	 * Applies a 2/3 power curve that raises lower levels. With a maximum of 15, volume 8 gives
  	 * 8/15 ≈ 0.533, then ≈ 0.658, then 9.87, truncated to 9. Does nothing when Hub.Audio is null.
  	 */
  	public void setOverallVolume(int volume) {
  		if (Hub.Audio != null) {
  			float vol_ = volume/(float)Hub.AudioMaxVolume;
  			vol_ = (float)Math.pow(vol_, 2.0/3.0);
  			Hub.Audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (vol_*Hub.AudioMaxVolume), 0);
  		}
  	}
	
	public static void DeInit() {
		mObj = null;
	}

	/**
	 * Returns true only when it actually restarted a stopped or paused player.
	 */
	public boolean resumeLoopSound() {
		if (mPlayer != null && enabled) {
			// Checking if already playing
			boolean ret = !mPlayer.isPlaying();
			if (ret) { // If not playing, resume
				mPlayer.start();
			}
			return ret;
		}
		return false;
	}

	/**
	 * Replaces any current loop and releases the old player. Nothing starts when muted or at zero
	 * volume, yet true is returned in every case.
	 */
	public boolean startLoopSound(int loopId) {
		if (enabled && mVolume > 0) {
			stopLoopSound();
			mPlayer = MediaPlayer.create(Hub.MainContext, loopId);
			mPlayer.setLooping(true);
			mPlayer.setVolume(mVolume, mVolume);
			mPlayer.start();
		}
		return true;
	}

	public void setVolume(float volume_) {
		mVolume = volume_;
		if (mPlayer != null)
			mPlayer.setVolume(mVolume, mVolume);
	}

	public float getVolume() {
		return mVolume;
	}

	public void pauseLoopSound() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	public boolean isLoopSoundPlaying() {
		if (mPlayer != null && enabled)
			return mPlayer.isPlaying();
		else return false;
	}

	public void stopLoopSound() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

    public void reInitManager() {
    	initManager();
    }

    /**
     * Releases the old pool first. Each R.raw field read by reflection gives a resource id. A
     * field that can't be read as an int stays -1 and is skipped, so real_count packs the loaded
     * ids at the front of both arrays at matching indexes.
     */
    public void initManager() {
    	release();
    	mVolume = 5.0f;
        soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        Field[] fields = R.raw.class.getDeclaredFields();
        resIdArray = new int[fields.length];
        sndIdArray = new int[fields.length];
        int real_count = 0;

        for (int count = 0; count < fields.length; count++) {
            int rid = -1;
			try {
				rid = fields[count].getInt(null);
			} catch (Exception e) {
			}
            if (rid != -1) {
            	resIdArray[real_count] = rid;
            	sndIdArray[real_count] = soundPool.load(Hub.MainContext, rid, 1);
            	real_count++;
            }
        }
    }

	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	public void playSound(int sound) {
		if (soundPool == null || !enabled || mVolume <= 0f)
			return;

		int specific_sound = -1;
		// A linear scan maps the resource id to its pool index; an id that was never loaded plays
		// nothing.
		for (int i = 0; i < resIdArray.length; i++) {
			if (resIdArray[i] == sound) {
				specific_sound = i;
				break;
			}
		}
		if (specific_sound != -1) 
			soundPool.play(sndIdArray[specific_sound], mVolume, mVolume, 1, 0, 1f);
		
	}

	/**
	 * Muting pauses the loop player and unmuting resumes it. It doesn't start a new loop.
	 */
	public void mute(boolean mute) {
		enabled = !mute;
		if (mute)
			pauseLoopSound();
		else
			resumeLoopSound();
	}

	public boolean isMuted() {
		return !enabled;
	}
}
