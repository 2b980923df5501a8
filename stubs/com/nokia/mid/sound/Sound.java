/*
 * Stand-in for the Nokia sound API's com.nokia.mid.sound.Sound, the phone's tone player
 * (a device, not rebuilt here). It plays nothing, so it is never SOUND_PLAYING.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
