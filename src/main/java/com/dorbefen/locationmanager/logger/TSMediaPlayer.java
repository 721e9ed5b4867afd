/*
 * Looks up a raw resource by name in the app's own package and plays it once.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays the app's raw sound resource of a given name, if it has one. */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists, so a missing sound is skipped
        // silently.
        if (id == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player != null) {
            // No reference to the player is kept, so releasing it on completion is what frees it
            // after playback.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
