package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
 * device, so it plays nothing; it only keeps the state that getState reports: 0 while playing, 1
 * when stopped.
 */
public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void play(int loop) {
        // Stays 0 until stop, while Nokia's returns to stopped when playback ends.
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
