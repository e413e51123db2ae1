/*
 * Plays a raw sound resource of the app by name, but only while the debug setting in TSConfig is
 * on. Each call creates its own MediaPlayer, which releases itself once playback ends.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the debug sounds: a raw sound resource of the given name, while the debug setting is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String soundId) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // getIdentifier returns 0 when no raw resource has that name, and in that case nothing
        // plays.
        int resourceId = context.getResources().getIdentifier(soundId, "raw", context.getPackageName());
        MediaPlayer player = (resourceId != 0) ? MediaPlayer.create(context, resourceId) : null;
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // No reference to the player is kept anywhere else, so releasing it here on
                    // completion is what frees it.
                    mediaPlayer.release();
                }
            });
            player.start();
        }
    }
}
