/*
 * Keeps one app-wide MediaPlayer that plays a single audio URI at a time. Before playback it sets
 * the tapped view's icon and hides a sibling progress bar. play releases any previous player and
 * creates a new one, starting it only while Constants.isListDisplayed is true. Start, stop and
 * completion are reported through an optional MusicInterface. stop ends only a player that is
 * currently playing and leaves the field null, which isPlaying and setMusicCompletionListener then
 * handle.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.myapplication.R;

public class MusicController {

    private Context mContext;
    private MediaPlayer mp3Player;
    private static MusicController ourInstance;
    private MusicInterface mMusicInterface;

    /**
     * The instance is created on the first call, so only the first context passed is ever stored;
     * later contexts are ignored.
     */
    public static MusicController getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new MusicController(context);
        }
        return ourInstance;
    }

    private MusicController(Context ctx) {
        mContext = ctx;
        mp3Player = new MediaPlayer();
    }

    public boolean isPlaying() {
        return (mp3Player != null && mp3Player.isPlaying());

    }

    public void play(View v, String url) {
        v.setVisibility(View.VISIBLE);
        // v must be an ImageView whose parent ViewGroup contains R.id.progressBar, otherwise the
        // cast or findViewById result throws.
        ViewGroup vg = (ViewGroup) v.getParent();
        vg.findViewById(R.id.progressBar).setVisibility(View.GONE);
        // The drawable is looked up by name at runtime; getIdentifier yields 0 when no such
        // resource exists.
        int icon = mContext.getResources().getIdentifier("play_btn", "drawable",
                mContext.getPackageName());
        ((ImageView) v).setImageResource(icon);

        if (mp3Player != null) {
            try {
                // The old player is always released; it is stopped and musicStop is reported only
                // when it is currently playing.
                if (mp3Player.isPlaying()) {
                    mp3Player.stop();
                    mp3Player.reset();
                    mp3Player.release();

                    if (mMusicInterface != null)
                        mMusicInterface.musicStop();
                } else {
                    mp3Player.release();
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // MediaPlayer.create returns null when the URI cannot be prepared, and then no listener or
        // musicPlay callback follows.
        mp3Player = MediaPlayer.create(mContext, Uri.parse(url));
        // When the list is not displayed, the new player is prepared but never started.
        if (mp3Player != null && Constants.isListDisplayed) {
            mp3Player.start();
            mp3Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mMusicInterface != null) {
                        mMusicInterface.onCompletion(mp);
                    }

                }
            });

            if (mMusicInterface != null)
                mMusicInterface.musicPlay(v);
        }
    }

    public void stop() {
        if (mp3Player != null) {
            try {
                if (mp3Player.isPlaying()) {
                    mp3Player.stop();
                    mp3Player.reset();
                    mp3Player.release();
                    // Only a playing player is nulled here; a paused or idle one keeps its
                    // reference.
                    mp3Player = null;

                    if (mMusicInterface != null)
                        mMusicInterface.musicStop();
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setMusicInterface(MusicInterface musicInterface) {
        this.mMusicInterface = musicInterface;
    }

    public interface MusicInterface {
        void musicPlay(View ringtoneView);

        void musicStop();

        void onCompletion(MediaPlayer mp);
    }

    /**
     * A listener set here is replaced on the next play(), which installs its own completion
     * listener on a new player.
     */
    public void setMusicCompletionListener(MediaPlayer.OnCompletionListener l) {
        if (mp3Player == null) {
            mp3Player = new MediaPlayer();

        }
        mp3Player.setOnCompletionListener(l);
    }
}
