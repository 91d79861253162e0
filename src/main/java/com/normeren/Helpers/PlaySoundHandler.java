/*
 * Plays a raw sound resource once a car's state bit reaches a wanted value. Each call to the
 * four-argument getInstance replaces the shared instance and cancels the previous polling timer.
 * The new timer checks the state every second, starting after one second, until it matches, then
 * plays the sound and stops polling. stopSound halts the current player.
 */
package com.normeren.Helpers;

import android.media.MediaPlayer;

import com.normeren.Models.BitwiseStates;
import com.normeren.Models.Car;
import com.normeren.NormeRenApp;
import com.normeren.R;

import java.util.Timer;
import java.util.TimerTask;

public class PlaySoundHandler {
    private static PlaySoundHandler instance = null;
    MediaPlayer mPlayer;
    private final int sound_id;
    /**
     * Static, so that creating a new handler cancels the previous handler's pending poll and only
     * one wait is active at a time.
     */
    private static Timer waittimer;

    public static PlaySoundHandler getInstance(int soundid, Car car, BitwiseStates state, boolean switcher)
    {
        instance = new PlaySoundHandler(soundid, car, state, switcher);
        return instance;
    }

    public static PlaySoundHandler getInstance()
    {
        return instance;
    }

    public void playSound()
    {
        // Stops any earlier player before a new one is created, so two playbacks don't overlap.
        if(mPlayer != null)
        {
            mPlayer.stop();
        }

        mPlayer = MediaPlayer.create(NormeRenApp.getContext(), sound_id);
        // Only the car alarm sound loops; every other sound plays once.
        mPlayer.setLooping(sound_id == R.raw.caralarm);
        mPlayer.start();
    }

    public void stopSound()
    {
        if(mPlayer != null)
        {
            mPlayer.stop();
        }
    }

    private PlaySoundHandler(int soundid, Car car, BitwiseStates state, boolean switcher)
    {
        sound_id = soundid;

        if(waittimer != null) waittimer.cancel();

        // The local copy lets the task cancel its own timer even after a later handler has
        // replaced waittimer.
        final Timer timer = waittimer = new Timer();

        waittimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if(car.getStates().getStates(state) == switcher){
                        playSound();
                        timer.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000, 1000);
    }
}
