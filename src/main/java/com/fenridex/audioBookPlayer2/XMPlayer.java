/*
 * Wraps one Android MediaPlayer and passes its completion, seek and error callbacks on to one
 * registered Listener. Callers load a file with play, which prepares it synchronously but does not
 * start sound. They then drive playback with resume, pause, seekTo and stop. The listener may be
 * null or replaced at any time, and each forwarding callback checks it first.
 */
package com.fenridex.audioBookPlayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

public class XMPlayer
    implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener
{
    private MediaPlayer     mPlayer;
    private Listener        mListener;

    interface Listener {
        void onStopped();
        void onPositionUpdate();
        void onError(int type, int extra);
        void onSeekDone();
    }

    XMPlayer(Context ctx) {
        // Setup the MediaPlayer
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        // Holds a partial wake lock while playing so the CPU keeps decoding when the screen is
        // off.
        mPlayer.setWakeMode(ctx.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    public void setVolume(float left, float right) {
        mPlayer.setVolume(left, right);
    }

    public boolean play(String fileName, boolean startPaused) {
        T.d("XMP play " + fileName);
        boolean ok = true;

        // Setup the media player
        try {
            // reset puts the player back in the idle state from any earlier state, which
            // setDataSource requires before a second file can be loaded.
            mPlayer.reset();
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();
        } catch (Exception e) {
            T.w("XMP Failed to load play file "  + fileName +
                ", exception " + e.getMessage());
            // A failure such as a missing or unreadable file is reported only through the false
            // return and a warning log.
            ok = false;
        }

        return ok;
    }

    public void stop() {
        // reset drops the loaded file, so play must be called again before resume.
        mPlayer.reset();
    }

    public void resume() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    public void release() {
        mPlayer.release();
    }

    /** MediaPlayer.OnCompletionListener interface methods **/

    @Override
    public void onCompletion(MediaPlayer mp) {
        T.d("XMP onCompletion");
        if (mListener != null) {
            mListener.onStopped();
        }
    }

    /** MediaPlayer.OnSeekCompleteListener interface methods **/

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        T.d("XMP onCompletion");
        if (mListener != null) {
            mListener.onSeekDone();
        }
    }

    /** MediaPlayer.OnPreparedListener interface methods **/

    @Override
    public void onPrepared(MediaPlayer mp) {
        T.d("XMP onPrepared");
    }

    /** MediaPlayer.OnInfoListener interface methods **/

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        T.d(String.format("XMP onInfo (%d %d)", what, extra));
        // Returning false marks the info event as unhandled, so it is only logged.
        return false;
    }

    /** MediaPlayer.OnErrorListener interface methods **/

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        T.d("XMP onError what=" + what + " extra=" + extra);
        if (mListener != null) {
            mListener.onError(what, extra);
        }
        // Returning false makes MediaPlayer also call onCompletion, so the listener gets onError
        // followed by onStopped.
        return false;
    }

}
