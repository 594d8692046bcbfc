package com.fenridex.audioBookPlayer2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;

/**
 * Background service that plays the tracks of the current audiobook album.
 */
public class PlayerService extends Service implements XMPlayer.Listener {

    public interface Listener {
        void onStateChanged(boolean isPlaying);

        void onPositionChanged(int pos);

        void onTrackChanged(int track);

        void onAlbumChanged(AudioBookDB.Album album);

        void onAlert(String msg);
    }

    // Set while the service is created.
    protected static PlayerService mInstance = null;
    // This is the single current album
    private AudioBookDB.Album mCurrentAlbum;
    // This is the current track nr:
    private int mCurrentTrack;
    // setup for this track nr
    private int mSetupTrack;
    // Are we playing?
    private boolean mIsPlaying = false;
    private boolean mAutoPauseActive = false;
    // Do we hold audio focus?
    private boolean mHasAudioFocus = false;
    // Our current player
    private XMPlayer mPlayer;
    // Auto stop handler
    private Handler mDelayedStopHandler = new Handler();
    // Position update handler
    private Handler mPositionUpdateHandler = new Handler();
    // Used for acknowledge sound
    private ToneGenerator mToneGenerator;
    // Current registered listener
    private Listener mListener;

    // Notification id for...
    private final int ONGOING_NOTIFICATION_ID = 1;
    // ... our prepared notification.
    private Notification mNotification;

    // The audio manager
    private AudioManager mAudioManager;
    private ComponentName mButtonEventReceiver;
    private BugTimer mBugTimer;

    @Override
    public final void onCreate() {
        super.onCreate();
        mInstance = this;
        T.d("PS onCreate");

        mSetupTrack = -1;
        // Silently ignore everything.
        mListener = mDummyListener;
        mPlayer = new XMPlayer(this);
        mPlayer.setListener(this);
        mNotification = new Notification();
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        mCurrentAlbum = null;
        mCurrentTrack = -1;

        mBugTimer = new BugTimer(this);
        mBugTimer.setOnSleepListener(mOnSleepListener);

        loadPreferences();

        // Ongoing notification, can't be dismissed
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.icon = R.drawable.audiobookplayer;
        Intent msgintent = new Intent(this, AudioBookPlayer.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, msgintent, 0);
        mNotification.contentIntent = pi;

        // Register for headset plug events
        IntentFilter inf = new IntentFilter();
        inf.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mBroadcastReceiver, inf);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mButtonEventReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mButtonEventReceiver);
    }

    @Override
    public final void onDestroy() {
        T.d("PS onDestroy");
        unregisterReceiver(mBroadcastReceiver);
        mAudioManager.unregisterMediaButtonEventReceiver(mButtonEventReceiver);
        mBugTimer.stop();
        mPositionUpdateHandler.removeCallbacks(mPositionUpdater);
        // Release tone generator
        mToneGenerator.release();
        mInstance = null;
        saveAlbumPreferences();
        mPlayer.release();
        mCurrentTrack = -1;
        mPlayer = null;
        // Silently ignore everything.
        mListener = mDummyListener;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        T.d("PS onBind");
        // A client is back, so any pending delayed stopSelf from an earlier unbind is dropped.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        // need to make sure we don't auto-destroy if a client goes away.
        startService(new Intent(this, PlayerService.class));
        return mBinder;
    }

    @Override
    public final void onRebind(Intent intent) {
        T.d("PS onRebind");
        mDelayedStopHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        T.d("PS onUnbind");
        // Silently ignore everything.
        mListener = mDummyListener;
        // schedule ourselves to stop
        if (!isPlaying() && !mAutoPauseActive) {
            T.d("Not playing, schedule stopSelf");
            doStopSelf();
        }
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    private void doStopSelf() {
        T.d("PS doStopSelf (in 3 secs)");
        mDelayedStopHandler.postDelayed(new Runnable() {
            public void run() {
                stopSelf();
            }
        }, 3000);
    }

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            // Return this instance of LocalService so clients can call public
            // methods
            return PlayerService.this;
        }
    }

    // Broadcast receiver to fetchup headset insertion, removal and
    // (some) media button events
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                T.d("PS Got media button");
                if (Conf.useHeadsetButtons) {
                    KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    T.d("PS BroadcastReceiver keycode=" + key.getKeyCode());
                    handleKey(key.getKeyCode(), key);
                    // Consumes an ordered broadcast so lower-priority receivers don't also act on
                    // the key. Keys handed on by RemoteControlReceiver have no result pending here,
                    // and abortBroadcast() would throw.
                    if (isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                }
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                T.d("PS Got headset plug");
                // A missing "state" extra gives -1, which matches neither branch, so nothing
                // happens.
                int state = intent.getIntExtra("state", -1);
                if (state == 0 && Conf.pauseOnHeadsetRemoval) {
                    T.d("PS Headset removed");
                    if (isPlaying()) {
                        T.d("PS is playing, pause");
                        pause();
                    }
                }
                if (state == 1 && Conf.resumeOnHeadsetInsertion) {
                    T.d("PS Headset insterted");
                    // A negative track means no album has been loaded, and play() would index the
                    // track array with it.
                    if (mCurrentTrack >= 0) {
                        T.d("We have a track, play");
                        play();
                    }
                }
            }
        }
    };

    // Listener for audio focus changes.
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            T.w("PS Audiofocus changed to::" + focusChange);
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                play();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Audio focus is kept, so the AUDIOFOCUS_GAIN that follows calls play() and
                // resumes.
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Treated the same as a transient focus loss.
                pause(false);
                break;
            }
        }
    };

    /**
     * Handle incoming media key from headset
     * 
     * @param keyCode
     * @param event
     * @return returns true if handled.
     */
    private boolean handleKey(int keyCode, KeyEvent event) {
        T.d("PS handleKey code=" + keyCode + ":" + event.getKeyCode());
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // Only the down event toggles, so each press flips play/pause once and not twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                T.d("PS MEDIA_PLAY_PAUSED or HEADSETHOOK down");
                if (isPlaying()) {
                    T.d("PS isPlaying so pause");
                    pause();
                } else {
                    T.d("PS !isPlaying so play");
                    play();
                }
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            // Both down and repeated down events skip, so holding the key keeps skipping.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                T.d("PS MEDIA_FAST_FORWARD or MEDIA_NEXT up, skip fwd");
                skipFwd();
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
            if (event.getAction() != KeyEvent.ACTION_UP && mPlayer != null) {
                T.d("PS MEDIA_REWIND or MEDIA_PREVIOUS up, skip rwd");
                skipRwd();
            }
            break;
        default:
            handled = false;
            // Any other key restarts the sleep timer
            cancelTimeout();
            break;
        }
        return handled;
    }

    // Restart the sleep timer.
    public final void cancelTimeout() {
        T.d("PS cancelTimeout");
        mBugTimer.ping();
    }

    // Get id of current album
    public final int getAlbumId() {
        int rv = -1;

        T.d("PS getAlbumId");
        if (mCurrentAlbum != null) {
            rv = mCurrentAlbum.getId();
        }
        T.d("PS returned " + rv);
        return rv;
    }

    // Set current album and load its saved track and position
    public final boolean setAlbum(AudioBookDB.Album album) {
        T.d("PS setAlbum id=" + album.getId());

        boolean rv = true;

        // Save currently specified album first in prefs, so we can get back.
        saveAlbumPreferences();

        // An album with no tracks is refused and the current album stays.
        if (album.getTracks().length == 0) {
            T.toast(this, "Selected album has no tracks");
            T.w("Album \"" + album.getAlbum() + " has no tracks");
            rv = false;
        } else {
            // Playback of the old album is paused first, so its timer, updater and notification stop.
            if (mIsPlaying) {
                pause();
            }
            mCurrentAlbum = album;
            T.d("PS mTotalTime is " + mCurrentAlbum.getTotDuration() + " nr of tracks is " + mCurrentAlbum.getTracks().length);

            // Now, load preferences for the new album
            int pos = Conf.getPosOfAlbum(mCurrentAlbum);
            int track = Conf.getTrackOfAlbum(mCurrentAlbum);
            T.d("PS Loaded preferences for album id " + mCurrentAlbum.getId());
            T.d("PS   Track    " + track);
            T.d("PS   Position " + pos);

            // Do a minimum of sanity checking....
            if (track < 0 || track >= mCurrentAlbum.getTracks().length) {
                T.w("PS Auch, saved track number not a valid track, defaulting to 0, track=" + track + "tracks=" + mCurrentAlbum.getTracks().length);
                track = 0;
            }
            mCurrentTrack = track;
            // The position may equal the duration, which is the end of the track; only values past
            // it are reset.
            if (pos < 0 || pos > mCurrentAlbum.getTracks()[mCurrentTrack].duration) {
                T.w("PS Auch, saved position not within track, defaulting to 0 pos=" + pos);
                pos = 0;
            }

            setupPlayer();
            // The track is set up but not resumed, so a newly selected album always starts out
            // paused.
            mIsPlaying = false;
            // Saved positions are in seconds and the player seeks in milliseconds, so 90 s becomes
            // 90000 ms.
            doSeekTo(pos * 1000);
            // Save preferences for the new album
            saveAlbumPreferences();
            mListener.onAlbumChanged(mCurrentAlbum);
            mListener.onStateChanged(mIsPlaying);
        }
        return rv;
    }

    // Tell clients position has changed, once a second
    private final Runnable mPositionUpdater = new Runnable() {
        public void run() {
            updatePosition();
            mPositionUpdateHandler.postDelayed(this, 1000);
        }
    };

    private void updatePosition() {
        mListener.onPositionChanged(getCurrentPosition());
    }

    // Start playing
    public final void play() {
        // Needs a current album and a valid track; with none set this throws.
        T.d(String.format("PS Play track %d of len %d", mCurrentTrack, mCurrentAlbum.getTracks()[mCurrentTrack].duration));
        if (isPlaying()) {
            T.d("PS Auch, called play() with mIsPlaying");
        }

        // If new track, need to set it up.
        if (mSetupTrack != mCurrentTrack) {
            T.d("PS Change track from " + mSetupTrack + " to " + mCurrentTrack);
            setupPlayer();
        }

        // Request audio focus
        if (!mHasAudioFocus) {
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mHasAudioFocus = true;
            T.d("PS Got audiofocus");
        }
        mPlayer.resume();
        mBugTimer.start();
        // Removing first keeps more than one updater from running when play() is called twice.
        mPositionUpdateHandler.removeCallbacks(mPositionUpdater);
        // Sends the first position update almost at once; the runnable then repeats every second.
        mPositionUpdateHandler.postDelayed(mPositionUpdater, 1);
        mIsPlaying = true;
        mListener.onStateChanged(mIsPlaying);
        updateNotification();
    }

    // Pause and release audiofocus.
    public final void pause() {
        pause(true);
    }

    // Pause (and maybe release audiofocus).
    public final void pause(boolean vacateFocus) {
        T.d("PS pause abandon=" + vacateFocus);
        // Saves before pausing so the stored position is the one playback reached.
        saveAlbumPreferences();
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        // Release audio focus
        if (vacateFocus) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mHasAudioFocus = false;
            T.d("PS Released audiofocus");
        }
        mBugTimer.stop();
        mIsPlaying = false;
        // Remove position update handler
        mPositionUpdateHandler.removeCallbacks(mPositionUpdater);
        mListener.onStateChanged(mIsPlaying);
        updateNotification();
    }

    // Seek to a position in seconds
    public final void seekTo(long pos) {
        T.d("PS seekTo " + pos);
        doSeekTo(pos * 1000);
        mListener.onPositionChanged((int) pos);
    }

    // Skip forward regular time
    public final void skipFwd() {
        T.d("PS skip fwd " + Conf.skipFwdTime);
        skipFwd(Conf.skipFwdTime);
    }

    // Skip rewind regular time
    public final void skipRwd() {
        T.d("PS skip rwd " + Conf.skipRwdTime);
        skipRwd(Conf.skipRwdTime);
    }

    // Skip forward long time
    public final void skipFwdLong() {
        T.d("PS skip fwd long " + Conf.skipFwdTimeLong);
        skipFwd(Conf.skipFwdTimeLong);
    }

    // Skip rewind long time
    public final void skipRwdLong() {
        T.d("PS skip rwd long " + Conf.skipRwdTimeLong);
        skipRwd(Conf.skipRwdTimeLong);
    }

    // Is playback active?
    public final boolean isPlaying() {
        T.d("PS isPlaying: " + mIsPlaying);
        return mIsPlaying;
    }

    /**
     * Select track n.
     * 
     * @param pos
     */
    public final void setTrack(int pos) {
        T.d("PS setTrack " + pos);
        if (pos >= 0 && pos < mCurrentAlbum.getTracks().length) {
            mCurrentTrack = pos;
            if (mIsPlaying) {
                play();
            }
            mListener.onTrackChanged(mCurrentTrack);
        } else {
            T.w("PS Set track to invalid track number");
        }
    }

    /**
     * Get current pos of current track
     * 
     * @return Current position in seconds.
     */
    public final int getCurrentPosition() {
        return mPlayer.getCurrentPosition() / 1000;
    }

    /**
     * Play next track
     * 
     * @return true if there is a next track.
     */
    public final boolean playNext() {
        boolean rv = false;
        T.d("PS playNext");
        // At the last track nothing changes and false is returned, so onStopped pauses.
        if (mCurrentTrack + 1 < mCurrentAlbum.getTracks().length) {
            mCurrentTrack++;
            if (mIsPlaying) {
                setupPlayer();
                mPlayer.resume();
            }
            rv = true;
        }
        updateNotification();
        mListener.onTrackChanged(mCurrentTrack);
        return rv;
    }

    /**
     * Play previous track, or go back to the beginning of the current one
     * 
     * @return always false
     */
    public final boolean playPrev() {
        boolean rv = false;
        T.d("PS playPrev");
        // The rule is a rewind past 1 second, not a step back a track; it only applies while
        // playing.
        if (mCurrentTrack == 0 || (mIsPlaying && getCurrentPosition() > 1)) {
            // First track, or playing more than 1 second into the track:
            // go to beginning of track.
            doSeekTo(0);
        } else {
            mCurrentTrack--;
            if (mIsPlaying) {
                setupPlayer();
                mPlayer.resume();
            }
        }
        updateNotification();
        mListener.onTrackChanged(mCurrentTrack);
        return rv;
    }

    // Seek to in milliseconds.
    private void doSeekTo(long msec) {
        mPlayer.seekTo((int) msec);
    }

    /**
     * Skip backwards pos seconds
     * 
     * @param pos
     */
    private void skipRwd(int pos) {
        T.d("PS SkipRwd " + pos + " seconds");
        long cpos = getCurrentPosition();
        // Remember to restart if needed.
        boolean restart = false;
        // Walks back across track boundaries. Example: a 30 s skip at 10 s into track 2 leaves 20
        // s, landing at duration minus 20 of track 1.
        while (pos > 0) {
            T.d("PS Seek back " + pos + " from " + cpos + " on track " + mCurrentTrack);
            // Equality falls to the else branch, so landing exactly at 0 goes to the previous
            // track's end.
            if (cpos > pos) {
                cpos -= pos;
                pos -= pos;
            } else {
                // Rewind to beginning of track.
                if (mCurrentTrack == 0) {
                    pos -= pos;
                    cpos = 0;
                } else {
                    // skip to previous track
                    pos -= cpos;
                    mCurrentTrack--;
                    restart = mIsPlaying;
                    cpos = mCurrentAlbum.getTracks()[mCurrentTrack].duration;
                }
            }
        }
        // play(), or setupPlayer() while paused, loads the new track before seekTo, because
        // seeking applies to whichever track is set up.
        if (restart) {
            play();
        } else if (mSetupTrack != mCurrentTrack) {
            setupPlayer();
        }
        seekTo(cpos);
    }

    /**
     * Skip forward pos seconds
     * 
     * @param pos
     */
    private void skipFwd(int pos) {
        T.d("PS SkipFwd " + pos + " seconds");
        long cpos = getCurrentPosition();
        long ctot = mCurrentAlbum.getTracks()[mCurrentTrack].duration;
        // Remember to restart if needed.
        boolean restart = false;
        // Example: a 60 s skip at 100 s of a 120 s track uses 20 s, then lands at 40 s of the next
        // track.
        while (pos > 0) {
            T.d("PS Seek fwd " + pos + " from " + cpos + " on track " + mCurrentTrack);
            if (pos + cpos < ctot) {
                cpos += pos;
                pos -= pos;
            } else {
                // On the last track the skip stops at its end instead of running past the album.
                if (mCurrentTrack >= mCurrentAlbum.getTracks().length - 1) {
                    // At end of album...
                    pos -= pos;
                    cpos = ctot;
                } else {
                    // Play next track
                    mCurrentTrack++;
                    restart = mIsPlaying;
                    // Diff between ctot and cpos is needed to find the number
                    // of seconds outside the track
                    pos -= (ctot - cpos);
                    cpos = 0;
                    ctot = mCurrentAlbum.getTracks()[mCurrentTrack].duration;
                }
            }
        }
        if (restart) {
            play();
        } else if (mSetupTrack != mCurrentTrack) {
            setupPlayer();
        }
        seekTo(cpos);
    }

    // Save preferences for current album: position and track.
    private void saveAlbumPreferences() {
        if (mCurrentAlbum != null) {
            T.d("PS ==Save preferences for album " + mCurrentAlbum.getId());
            T.d("PS Track    " + mCurrentTrack);
            T.d("PS Position " + getCurrentPosition());
            Conf.setPosForAlbum(mCurrentAlbum, getCurrentPosition());
            Conf.setTrackForAlbum(mCurrentAlbum, mCurrentTrack);
            Conf.albumId = mCurrentAlbum.getId();
            Conf.commit(this);
            T.d("===============================================");
        }
    }

    /**
     * Load the preferences that are related to audio playback
     */
    private void loadPlayerPreferences() {
        T.d("PS loadPlayerPreferences");
        // Init configurator with active prefs
        Conf.init(this, true);

        // Setup bug timer
        mBugTimer.setConfiguration(Conf.awakeOnShake, Conf.debugTimeScale ? Conf.bugTime: Conf.bugTime * 60, Conf.turnoffTime, Conf.shakeThreshold);
    }

    /**
     * Load all preferences
     * 
     */
    public final void loadPreferences() {
        T.d("PS loadPreferences");
        // Init configurator
        Conf.init(this);

        int id = Conf.albumId;
        if (id == -1) {
            T.d("PS No current album in prefs");
        } else {
            AudioBookDB.Album album = AudioBookDB.getAlbumFromId(this, id);
            if (album == null) {
                T.w("PS No album with id " + id + " found.");
            } else {
                setAlbum(album);
            }
        }

        loadPlayerPreferences();
    }

    // Update the notification with current state
    private void updateNotification() {
        T.d("PS updateNotification");
        String trackInfo = mCurrentAlbum.getTracks()[mCurrentTrack].name;
        // startForeground is called on every update and keeps the service in the foreground with
        // the newest text.
        mNotification = new Notification.Builder(getApplicationContext()).setSmallIcon(mNotification.icon).setOngoing(true)
                .setContentIntent(mNotification.contentIntent).setContentTitle("Audio Book Player")
                .setContentText((mIsPlaying ? "Playing " : "Paused on ") + trackInfo).build();
        startForeground(ONGOING_NOTIFICATION_ID, mNotification);
    }

    // Setup player for current track
    private void setupPlayer() {
        String newTrack = mCurrentAlbum.getTracks()[mCurrentTrack].fileName;
        T.d("PS setupPlayer album=" + newTrack);
        // Recording the set-up track lets play() tell whether the player must load a new file.
        mSetupTrack = mCurrentTrack;
        // The false argument loads the file without starting it; callers resume playback
        // themselves.
        mPlayer.play(newTrack, false);
        mListener.onTrackChanged(mCurrentTrack);
    }

    // Called when xmplayer has encountered an error
    @Override
    public void onError(int code, int gen) {
        String msg = String.format("MediaPlayer error %d(%d)", code, gen);
        T.w("PS " + msg);
        mListener.onAlert(msg);
    }

    // Called when xmplayer has stoped
    @Override
    public void onStopped() {
        T.d("PS onStopped called");
        if (!playNext()) {
            T.d("PS no more tracks, pause");
            pause();
        }
    }

    // Called when a seek has completed.
    @Override
    public void onSeekDone() {
        // Nothing.
    }

    // Called on position updates from xmplayer
    @Override
    public void onPositionUpdate() {
        // Nothing.
    }

    // Listener to put on bug timer
    BugTimer.OnSleepListener mOnSleepListener = new BugTimer.OnSleepListener() {
        @Override
        public void onSleepTimeout(int currentNag, int maxNag) {
            T.d(String.format("PS onSleepTimeout %d/%d", currentNag, maxNag));
            if (currentNag == 0 && Conf.playNotification) {
                // Make noise on first timeout.
                mToneGenerator.startTone(ToneGenerator.TONE_SUP_RADIO_ACK);
            }
            // Fade out the volume as the timeouts progress.
            mPlayer.setVolume((float) (maxNag - currentNag) / maxNag, (float) (maxNag - currentNag) / maxNag);
            String msg = String.format("Shake the phone to continue to listen (%d/%d)!", currentNag, maxNag);
            mListener.onAlert(msg);
        }

        @Override
        public void onSleep() {
            T.d("PS onSleep");
            mListener.onAlert(null);
            PlayerService.this.pause();
            // Pause comes first so the volume returns to full only after the sound has stopped.
            mPlayer.setVolume(1.0f, 1.0f);
        }

        @Override
        public void onCancel() {
            T.d("PS onCancel");
            mListener.onAlert(null);
            mPlayer.setVolume(1.0f, 1.0f);
            if (Conf.playAcknowledge) {
                mToneGenerator.startTone(ToneGenerator.TONE_SUP_RADIO_ACK);
            }
        }
    };

    // Dummy for listener, used to avoid unneeded (and complicated) null tests.
    Listener mDummyListener = new Listener() {
        @Override
        public void onAlbumChanged(AudioBookDB.Album album) {
            // Nothing
        }

        @Override
        public void onAlert(String msg) {
            // Nothing
        }

        @Override
        public void onPositionChanged(int pos) {
            // Nothing
        }

        @Override
        public void onStateChanged(boolean isPlaying) {
            // Nothing
        }

        @Override
        public void onTrackChanged(int track) {
            // Nothing
        }
    };

    public void setListener(Listener listener) {
        // A null listener is swapped for the dummy, so mListener is never null.
        if (listener == null) {
            mListener = mDummyListener;
        } else {
            mListener = listener;
            // A new listener is sent the whole current state at once, and onAlert(null) clears any
            // old alert.
            if (mCurrentAlbum != null) {
                mListener.onAlbumChanged(mCurrentAlbum);
                mListener.onTrackChanged(mCurrentTrack);
                mListener.onPositionChanged(getCurrentPosition());
                mListener.onStateChanged(mIsPlaying);
                mListener.onAlert(null);
            }
        }
    }

    /**
     * @return the current album, or null if none is set.
     */
    public AudioBookDB.Album getCurrentAlbum() {
        return mCurrentAlbum;
    }

    LocalBinder mBinder = new LocalBinder();
}
