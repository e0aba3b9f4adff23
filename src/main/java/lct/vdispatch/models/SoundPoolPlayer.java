/*
 * Loads the alert sound into a SoundPool that plays at most four streams at once, and plays it on
 * request. mSounds maps each resource id to the sound id that load returned.
 */
package lct.vdispatch.models;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import lct.vdispatchLight.net.R;

public class SoundPoolPlayer {

	private SoundPool mShortPlayer = null;
	
	private HashMap mSounds = new HashMap();

	public SoundPoolPlayer(Context pContext) {
		// setup SoundPool
		this.mShortPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		mSounds.put(R.raw.alert, this.mShortPlayer.load(pContext,
				R.raw.alert, 1));
	}

	public void playShortResource(int piResource) {
		// Only resources loaded in the constructor are in the map; any other id gets null, and
		// unboxing it throws a NullPointerException.
		int iSoundId = (Integer) mSounds.get(piResource);
		// Plays at 0.99 volume on both channels, with no loop and at normal rate.
		this.mShortPlayer.play(iSoundId, 0.99f, 0.99f, 0, 0, 1);
	}

	public void release() {
		this.mShortPlayer.release();
		// After release the pool is null, so playShortResource must not be called again.
		this.mShortPlayer = null;
	}
}
