// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is not
// rebuilt; it keeps the tune and the play state the code reads (0 while playing).
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	private final byte[] data;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		if (data != null && data.length > 0) {
			state = SOUND_PLAYING;
		}
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
