/*
 * Exercises the player service through signals that arrive from outside the screen. These are
 * media button and headset broadcasts, audio focus changes, binding and unbinding, media player
 * errors, the sleep timer with its shake detector, and state kept across a reloaded Conf.
 * Broadcasts are sent from the app context and followed by idle(0), so their receivers have run
 * before the asserts. Alerts are read as the latest AlertDialog.
 */
package com.fenridex.audioBookPlayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends AppTestBase {
    private void mediaButton(int action, int keyCode) {
        // Media buttons arrive as an ordered broadcast carrying one KeyEvent of the given action
        // and key code.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        Phone.app().sendOrderedBroadcast(intent, null);
        idle(0);
    }

    private void headset(int state) {
        // Following the platform's headset plug extra, state 0 means unplugged and 1 plugged.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle(0);
    }

    private AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void albumTrackAndPositionComeBackInANewService() throws Exception {
        start(BOOK);
        click(R.id.NextButton);
        click(R.id.PlayButton);
        service().seekTo(20);
        idle(0);
        click(R.id.PlayButton);
        // Conf is reloaded from preferences and a new service and player are made, yet track Two
        // at 20 s of its 50 s comes back.
        newProcess();
        Phone.serveService();
        player = (AudioBookPlayer) Phone.launch();
        assertEquals("Two", text(R.id.TrackTitle));
        assertEquals("Track 2 of 2", text(R.id.TrackLabel));
        assertEquals("Time: 0:00:20 of 0:00:50", text(R.id.TimeLabel));
    }

    @Test
    public void sleepTimerWarnsFadesAndIsPutOffByAShakeOrOk() throws Exception {
        Sensor accelerometer = accelerometer();
        setPref("debug", true);
        // These values put the warning and fade within seconds of clock time: by 3.1 s of play the
        // alert shows step 1 of 3.
        setPref("BugTime", "2");
        setPref("TurnOffTime", "3");
        start(BOOK);
        click(R.id.PlayButton);
        idle(3100);
        assertTrue(alert().isShowing());
        assertEquals("Shake the phone to continue to listen (1/3)!", shadowOf(alert()).getMessage().toString());
        // Volume after one of three fade steps is (3 - 1) / 3 = 2/3.
        assertEquals(2f / 3, mediaPlayer.getLeftVolume(), 0.01);
        // Four still readings with gravity on z give the detector its baseline.
        for (int i = 0; i < 4; i++) {
            shake(accelerometer, 0, 0, 9.8f);
        }
        // A 2.5 change on y leaves the alert up. The 3.7 rise on z below closes it and restores
        // full volume.
        shake(accelerometer, 0, 2.5f, 9.8f);
        assertTrue(alert().isShowing());
        shake(accelerometer, 0, 0, 13.5f);
        assertFalse(alert().isShowing());
        assertEquals(1f, mediaPlayer.getLeftVolume(), 0.01);
        // The timer has started over, so 2.5 s later the warning is back.
        idle(2500);
        assertTrue(alert().isShowing());
        // OK puts the timer off as the shake did. The 6 s that follow exceed a 2 s wait plus a 3 s
        // fade, and playback ends paused.
        alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(1500);
        assertFalse(alert().isShowing());
        idle(4500);
        assertFalse(service().isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
    }

    @Test
    public void unpluggingTheHeadsetPausesAndPluggingItBackPlays() throws Exception {
        start(BOOK);
        click(R.id.PlayButton);
        headset(0);
        assertFalse(service().isPlaying());
        headset(1);
        assertTrue(service().isPlaying());
    }

    @Test
    public void mediaButtonsToggleAndSkipUnlessTurnedOff() throws Exception {
        start(BOOK);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service().isPlaying());
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service().isPlaying());
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service().isPlaying());
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(20, service().getCurrentPosition());
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, service().getCurrentPosition());
        Conf.useHeadsetButtons = false;
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service().isPlaying());
        // A press after the service is destroyed must not throw; nothing is asserted after it.
        service.destroy();
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Test
    public void anUnknownMediaKeyRestartsTheSleepTimer() throws Exception {
        setPref("debug", true);
        setPref("BugTime", "2");
        // With AwakeOnShake off, only the key press below dismisses the warning.
        setPref("AwakeOnShake", false);
        start(BOOK);
        click(R.id.PlayButton);
        idle(2500);
        assertTrue(alert().isShowing());
        // KEYCODE_MEDIA_STOP is the unknown key here. It closes the alert and restarts the 2 s
        // wait, so 1 s later no warning has returned.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(alert().isShowing());
        idle(1000);
        assertFalse(alert().isShowing());
    }

    @Test
    public void losingAudioFocusPausesAndGainingItPlays() throws Exception {
        start(BOOK);
        click(R.id.PlayButton);
        AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
        // This is the listener the service passed with its last audio focus request; calling it
        // directly plays the system's part.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service().isPlaying());
    }

    @Test
    public void unbindingWhilePausedStopsTheServiceUnlessRebound() throws Exception {
        start(BOOK);
        // A rebind 2 s after unbinding while paused keeps the service alive even 5 s on. Unbinding
        // again with no rebind lets it stop itself within 3 s.
        service.unbind();
        idle(2000);
        service.rebind();
        idle(5000);
        assertFalse(shadowOf(service()).isStoppedBySelf());
        service.unbind();
        idle(3000);
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test
    public void aMediaPlayerErrorShowsAnAlert() throws Exception {
        start(BOOK);
        ShadowMediaPlayer.MediaInfo info = ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(BOOK[0][6]));
        // An error with what 1 and extra 2 is raised 1000 ms into track One. 1.5 s of play reaches
        // it, and the alert shows the codes as 1(2).
        info.scheduleErrorAtOffset(1000, 1, 2);
        click(R.id.PlayButton);
        idle(1500);
        assertTrue(alert().isShowing());
        assertEquals("MediaPlayer error 1(2)", shadowOf(alert()).getMessage().toString());
    }
}
