package com.samsung.util;

/**
 * Stand-in for the handset's audio clip API (a device, not rebuilt here): it only lets the
 * game's sound code run; no sound is made.
 */
public class AudioClip {

    /** type 1 = sampled sound, 3 = MIDI; the clip is data[offset .. offset + length). */
    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loops, int volume) {
    }

    public void stop() {
    }
}
