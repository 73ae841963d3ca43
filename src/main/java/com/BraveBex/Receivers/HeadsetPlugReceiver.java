/*
 * Handles headset plug broadcasts: it saves the music volume when headphones go in and sets the
 * saved value back when they come out.
 */
package com.BraveBex.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Holds the media volume while headphones are plugged in. Tools.set_profile stores a profile's
 * media volume in lastmediavol meanwhile, and it is set when they are unplugged.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	/**
	 * Static, so the state is shared with Tools and lasts only while the process lives.
	 */
	public static boolean connectedHeadphones = false;
	public static int lastmediavol;

	@Override
	public void onReceive(Context context, Intent intent) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// "state" is 1 when plugged in and 0 when unplugged
		int state = intent.getIntExtra("state", -1);

		// Any other state, including the -1 default when the extra is missing, is ignored.
		if (state == 1) {
			connectedHeadphones = true;
			lastmediavol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		} else if (state == 0 && connectedHeadphones) {
			connectedHeadphones = false;
			// Flag 0 changes the volume without showing any UI.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, lastmediavol, 0);
		}
	}
}
