/*
 * Stand-in for the phone's tone player, com.nokia.mid.sound.Sound, which no package serves. It
 * holds the members FootballzCanvas calls and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    /**
     * Gain is ignored in this stub, unlike Nokia's class, which sets volume from 0 to 255.
     */
    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public void release() {
    }
}
