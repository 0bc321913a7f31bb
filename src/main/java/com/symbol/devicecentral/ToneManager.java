/*
 * Plays a named notification tone a chosen number of times at a volume given as 0–100, using one
 * static MediaPlayer on the notification stream. getInstance returns a single lazily created
 * instance bound to the application context. playTone stops any earlier tone, finds the tone's URI
 * by title, prepares the player, saves the notification volume and sets the scaled one, activates
 * PeripheralMonitorService's media session and starts playback. Each onCompletion then either
 * replays or, once the count is reached, releases the player, deactivates the session and restores
 * the volume. stopTone ends playback early through the shared stopRequested flag.
 */
package com.symbol.devicecentral;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;

import java.io.IOException;

public class ToneManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Set by stopTone and cleared by playTone. onCompletion also clears it when it finds it set,
     * and in that case releases the player instead of replaying.
     */
    public static boolean stopRequested = false;
    @SuppressLint("StaticFieldLeak")
    private static ToneManager instance = null;
    private Context context;
    private static final String TAG = "ToneManager";

    private static boolean debugLogging = true;

    /**
     * The number of completions onCompletion counts before it releases the player and restores the
     * volume.
     */
    private int repeatCount;

    public static AudioManager audioManager = null;

    private static MediaPlayer mediaPlayer = null;
    private static Uri toneUri = null;
    /**
     * Completions counted for the current tone. Reset to 0 by stopTone and after the final
     * completion.
     */
    static int playCount = 0;
    /**
     * Notification volume saved before playTone changes it. It is restored on the final
     * completion or by stopTone.
     */
    public static int originalVolume = 0;

    /**
     * Private, so instances come only from getInstance. Also fills the static audioManager, which
     * is null until then; while it is null, setStreamVolume does nothing and the volume getters
     * return 0.
     */
    private ToneManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Walks the notification ringtones and returns the URI of the first one whose title equals
     * toneName, ignoring case. Returns null when nothing matches, when the cursor is null or when
     * the query throws. A cursor that was opened is closed in the finally block.
     */
    @SuppressLint("DefaultLocale")
    public static Uri findRingtoneUri(String toneName) {

        long start = System.currentTimeMillis();
        Uri toneUri = null;
        RingtoneManager ringtoneManager = new RingtoneManager(App.getAppContext());
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = null;
        try {
            cursor = ringtoneManager.getCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    if ((title != null) && title.equalsIgnoreCase(toneName)) {
                        // The row's URI column is the base, and the row id is appended after a
                        // slash to address that single tone.
                        toneUri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
                        if (debugLogging) {
                            PeripheralMonitorService.log(TAG, "Found System Notification Uri = " + toneUri.toString());
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (debugLogging) {
                PeripheralMonitorService.log(TAG, e.getMessage());
            }
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                if (debugLogging) {
                    PeripheralMonitorService.log(TAG, e.getMessage());
                }
            }
        }
        if (debugLogging) {
            PeripheralMonitorService.log(TAG, String.format("Ring tone search took %d ms", System.currentTimeMillis() - start));
        }
        return toneUri;
    }


    public static ToneManager getInstance() {
        if (instance == null) {
            instance = new ToneManager(App.getAppContext());
        }
        return instance;
    }

    /**
     * AudioManager.setStreamVolume may throw SecurityException, which is logged and leaves the
     * volume unchanged. Flags of 0 show no volume UI.
     */
    public static void setStreamVolume(int volume) {
        try {
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
            }
        } catch (SecurityException e) {
            PeripheralMonitorService.log(TAG, "Playback Error occurred due to \"Don't Disturb Mode\"");

        }
    }

    /**
     * Clamps the input to 0–100 and scales it to the stream's index range. An input of 150 becomes
     * 100, which maps to the maximum index. With no audioManager the maximum is 0, so the result
     * is 0.
     */
    private int computeVolume(int volume) {

        float vol = (getMaxVolume() / 100.0f);
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        // The compound assignment casts the float product back to int, truncating it. With a
        // maximum index of 7 and an input of 50, 50 × 0.07 gives 3.
        volume *= vol;
        if (debugLogging) {
            PeripheralMonitorService.log(TAG, "Setting volume level to the provided value " + volume + " %");
        }

        return volume;
    }

    /**
     * Returns the text form of the current default notification sound URI.
     */
    public static String getDefaultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(App.getAppContext(), RingtoneManager.TYPE_NOTIFICATION).toString();
    }

    /**
     * Matches titles exactly and case-sensitively, unlike findRingtoneUri, which ignores case.
     */
    public static boolean hasRingtone(String toneName) {

        RingtoneManager ringtoneManager = new RingtoneManager(App.getAppContext());
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneManager.getCursor();
        while (cursor.moveToNext()) {
            if (cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).equals(toneName)) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * When no tone matches, mediaPlayer is left as it was. Preparation is synchronous, so the
     * player can start at once; a player whose tone cannot be set or prepared is released.
     */
    private void initMediaPlayer(String toneName) {

        if (debugLogging) {
            PeripheralMonitorService.log(TAG, "Initializing media player");
        }
        // Overwrites the static toneUri on every call, with null when nothing matches.
        toneUri = findRingtoneUri(toneName);
        if (toneUri != null) {
            /*
            * Set up a media player
            */

            mediaPlayer = new MediaPlayer();

            // Looping is off, so each play ends in an onCompletion call, and those calls drive the
            // repeat count.
            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            try {
                mediaPlayer.setDataSource(context, toneUri);
            } catch (IllegalArgumentException e) {
                if (debugLogging) {
                    PeripheralMonitorService.log(TAG, "Tone URI might not set correctly");
                }
            } catch (SecurityException e) {
                if (debugLogging) {
                    PeripheralMonitorService.log(TAG, "Tone URI might not set correctly1");
                }
            } catch (IllegalStateException e) {
                if (debugLogging) {
                    PeripheralMonitorService.log(TAG, "Tone URI might not set correctly2");
                }
            } catch (IOException e) {
                if (debugLogging) {
                    PeripheralMonitorService.log(TAG, e.getMessage());
                }

            }
            // Listeners are attached even if setDataSource failed. prepare then throws
            // IllegalStateException, which is logged, and the player is released.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            boolean prepared = false;
            try {
                mediaPlayer.prepare();
                prepared = true;
            } catch (IllegalStateException | IOException e) {
                if (debugLogging) {
                    PeripheralMonitorService.log(TAG, "Tone URI might not set correctly");
                }
            }
            if (!prepared) {
                releaseMediaPlayer();
            }
        } else {
            if (debugLogging) {
                PeripheralMonitorService.log(TAG, "Tone URI is null");
            }
        }
    }

    /**
     * Does nothing when there is no player. Otherwise it stops a playing player, then resets,
     * releases and clears the static field, so later calls see no player.
     */
    private void releaseMediaPlayer() {

        if (debugLogging) {
            PeripheralMonitorService.log(TAG, "De-initializing media player");
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Rewinds to the start and waits 500 ms on the calling thread before starting, so each repeat
     * follows a half-second gap. An interrupt only prints the stack trace, and playback still
     * starts.
     */
    private void playAudio() {
        PeripheralMonitorService.log(TAG, "playAudio");
        if (mediaPlayer != null) {
            PeripheralMonitorService.log(TAG, "mMediaPlayer != null");
            pauseAudio();
            mediaPlayer.seekTo(0);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
        }

    }

    private void pauseAudio() {
        if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private int getCurrentVolume() {
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) : 0;
    }

    private int getMaxVolume() {
        return audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) : 0;
    }

    /**
     * toneName is matched as a title by findRingtoneUri. An earlier tone is stopped first. Clearing
     * stopRequested keeps that stopTone from cutting this tone short. With no player to play, the
     * volume and session are left alone. The current volume is saved before setStreamVolume so
     * that onCompletion can restore it.
     */
    public void playTone(String toneName, int repeatCount, int volume) {
        PeripheralMonitorService.log(TAG, "start called playTone");
        stopTone();
        stopRequested = false;
        this.repeatCount = repeatCount;
        initMediaPlayer(toneName);
        if (mediaPlayer == null) {
            return;
        }
        originalVolume = getCurrentVolume();
        int tempVolume = computeVolume(volume);
        // The scaled index, not the 0–100 input, is passed to
        // PeripheralMonitorService.setFeedbackVolume.
        PeripheralMonitorService.setFeedbackVolume(tempVolume);

        // An empty callback is set on the service's shared media session before the session is
        // made active.
        PeripheralMonitorService.mediaSession.setCallback(new MediaSessionCompat.Callback() {

        });

        setStreamVolume(tempVolume);
        PeripheralMonitorService.mediaSession.setActive(true);
        playAudio();
        PeripheralMonitorService.log(TAG, "end called playTone");
    }

    /**
     * Marks the stop, resets the count, deactivates the media session, restores the volume of a
     * tone still playing and releases the player.
     */
    public void stopTone() {
        stopRequested = true;
        playCount = 0;
        PeripheralMonitorService.mediaSession.setActive(false);
        if (mediaPlayer != null) {
            setStreamVolume(originalVolume);
        }

        releaseMediaPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (debugLogging) {
            PeripheralMonitorService.log(TAG, "Media playing has completed: Asynchronous completion callback received!");
        }
        // With repeatCount 2, the first completion replays and sets playCount to 1. The second
        // replays again and sets playCount to 2, and the check below then releases the player,
        // deactivates the session and restores the saved volume.
        if (playCount < repeatCount) {
            if (!stopRequested) {
                playAudio();
            } else {
                // A stop seen here releases the player without replaying, yet playCount is still
                // incremented below.
                stopRequested = false;
                releaseMediaPlayer();
            }
            playCount++;
        }
        // With repeatCount 0, the first completion skips the block above and comes straight here.
        if (repeatCount == playCount) {
            releaseMediaPlayer();
            playCount = 0;
            PeripheralMonitorService.mediaSession.setActive(false);
            setStreamVolume(originalVolume);
        }
        if (debugLogging) {
            PeripheralMonitorService.log(TAG, "Setting back to original notification volume level");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (debugLogging) {
            PeripheralMonitorService.log(TAG, "Media player is ready: Asynchronous prepared callback received!");
        }
        // Stores the player reported by the callback in the static field.
        mediaPlayer = mp;

    }
}
