/*
 * Plays game sounds. Game and scanner clips are files in the game's external sound folder, each
 * played on its own player. The "no" and "app" sounds come from bundled raw resources that the
 * constructor loads. The game and scanner players are reused through idlePlayer, so a new clip of
 * one kind stops only the previous clip of that kind. After deinit clears the context, play does
 * nothing.
 */
package ru.dorsaren.games;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class TeleportAudio {
    public static final String LOG_TAG = "TeleportAudio";
    private int gameId = 0;
    private int noInd = 0;
    private AudioManager audioManager = null;
    private String path = "";
    private MediaPlayer mp = null, mpNo = null, mpApp = null, mpScaner = null;
    private Context ctx = null;

    public TeleportAudio(Context context, int gid) {
        gameId = gid;
        ctx = context;
        path = CobaHelper.getPath("sound", gameId);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mpNo = MediaPlayer.create(ctx, getRes("no"));
        mpApp = MediaPlayer.create(ctx, getRes("def"));
    }

    /**
     * Returns 0 when there is no raw resource with that name.
     */
    private int getRes(String raw) {
        return ctx.getResources().getIdentifier(raw, "raw", ctx.getPackageName());
    }

    public void play(String path) {
        this.play(path, "game");
    }

    /**
     * path is relative to the game's sound folder. An empty path, or a context cleared by deinit,
     * skips every type, bundled sounds included. Unknown types do nothing, and setup errors are
     * logged.
     */
    public void play(String path, String type) {
        if (ctx != null && path.length() > 0) {
            try {
                if (type.equals("game")) { //song play
                    mp = idlePlayer(mp);
                    mp.setDataSource(this.path + path);
                    mp.prepare();
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) { mp.start(); }
                    });
                    // Once the clip finishes, the player is released and cleared, so the next game
                    // play builds a fresh one in idlePlayer.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            TeleportAudio.this.mp.release();
                            TeleportAudio.this.mp = null;
                        }
                    });
                } else if (type.equals("scaner")) { //scaner play
                    // A player separate from mp lets scanner sounds play without stopping a
                    // running game clip.
                    mpScaner = idlePlayer(mpScaner);
                    mpScaner.setDataSource(this.path + path);
                    mpScaner.prepare();
                    mpScaner.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mpScaner.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mpScaner.release();
                            mpScaner = null;
                        }
                    });
                } else if (type.equals("no")) {
                    mpNo.start();
                } else if (type.equals("app")) {
                    mpApp.start();
                }
            }catch(Exception e) {
                Log.e(LOG_TAG, "play) " + e.toString());
            }
        }
    }

    /**
     * A new music player, or the given one stopped and reset. Reset returns a player to idle, the
     * only state where setDataSource is allowed, also after a failed prepare or before playback
     * started.
     */
    private MediaPlayer idlePlayer(MediaPlayer player) {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        } else {
            if (player.isPlaying()) player.stop();
            player.reset();
        }
        return player;
    }

    /**
     * Raises a muted music stream to level 1; flags 0 shows no volume panel.
     */
    public void checkVolume() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        }
    }

    /**
     * Clearing ctx makes later play calls do nothing. The game and scanner players are stopped and
     * released, and so are the "no" and "def" players.
     */
    public void deinit(){
        this.gameId = 0;
        this.ctx = null;
        this.path = "";
        if (this.mp != null) {
            this.mp.stop();
            this.mp.release();
            this.mp = null;
        }
        if (this.mpScaner != null) {
            this.mpScaner.stop();
            this.mpScaner.release();
            this.mpScaner = null;
        }
        if (this.mpNo != null) this.mpNo.release();
        if (this.mpApp != null) this.mpApp.release();
    }
}
