/*
 * Keeps at most one looping beep at a time, with streamId at 0 whenever nothing plays. Every
 * method locks the player, so checking streamId and setting it cannot interleave, and each
 * resource is loaded only once and then cached.
 */
package com.norvirix.treasuremonitor;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays the detection beep through Android's SoundPool. A sound loops until stopSound(), and
 * playSound() stays silent while allowSound(false) holds sound off.
 */
public class Player {
    private final Context context;
    private final SoundPool soundPool = new SoundPool.Builder().build();
    private final SparseIntArray soundIds = new SparseIntArray();
    int streamId;
    boolean soundAllowed = true;

    public Player(Context context) {
        this.context = context;
    }

    /**
     * A sound that is already playing goes on; it is not started again on every frame.
     */
    public synchronized void playSound(int resId) {
        if (!soundAllowed || streamId != 0) {
            return;
        }
        // SparseIntArray gives 0 for a resource that has not been loaded yet.
        int soundId = soundIds.get(resId);
        if (soundId == 0) {
            soundId = soundPool.load(context, resId, 1);
            soundIds.put(resId, soundId);
        }
        // A loop count of -1 repeats the sound until stopSound() is called; holding sound off
        // afterwards does not stop it.
        streamId = soundPool.play(soundId, 1, 1, 1, -1, 1);
    }

    public synchronized void stopSound() {
        if (streamId != 0) {
            soundPool.stop(streamId);
            streamId = 0;
        }
    }

    public synchronized void allowSound(boolean allowed) {
        soundAllowed = allowed;
    }
}
