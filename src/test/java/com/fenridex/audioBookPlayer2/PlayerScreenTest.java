/*
 * Drives the player screen end to end through its buttons, seek bars and menu, checking labels,
 * icons, the service's track and position, and the foreground notification. Each test begins with
 * start(BOOK), loading album 7 with a 100 s track One and a 50 s track Two. idle() moves the clock
 * where playback time must pass, as at track ends. Settings and about screens are followed from
 * the player, and their results are handed back with Phone.returnResult.
 */
package com.fenridex.audioBookPlayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends AppTestBase {
    /**
     * Resource id the play button's current drawable was built from, which tells the play and
     * pause icons apart.
     */
    private int playImage() {
        return shadowOf(((ImageButton) player.findViewById(R.id.PlayButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingAnAlbumShowsItsTitleAndFirstTrack() throws Exception {
        start(BOOK);
        assertEquals("Book", text(R.id.BookTitle));
        assertEquals("One", text(R.id.TrackTitle));
        assertEquals(7, service().getAlbumId());
    }

    @Test
    public void backingOutOfTheSelectorWithNoAlbumClosesThePlayer() throws Exception {
        Phone.fillMediaStore(java.util.Arrays.asList(BOOK));
        Phone.serveService();
        Activity launched = Phone.launch();
        Activity selector = Phone.follow(launched);
        // Finishing the selector without picking an album and returning to the launcher must close
        // the launcher too.
        selector.finish();
        Phone.returnResult(selector, launched);
        assertTrue(launched.isFinishing());
    }

    @Test
    public void playButtonPlaysAndPauses() throws Exception {
        start(BOOK);
        click(R.id.PlayButton);
        idle(3000);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        assertEquals(R.drawable.ic_pause, playImage());
        assertEquals("Time: 0:00:02 of 0:01:40", text(R.id.TimeLabel));
        assertEquals("Track 1 of 2", text(R.id.TrackLabel));
        // The notification text names the state and the track title, so pausing must also refresh
        // the foreground notification.
        assertEquals("Playing One", shadowOf(service()).getLastForegroundNotification().extras.getString("android.text"));
        click(R.id.PlayButton);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
        assertEquals(R.drawable.ic_play, playImage());
        assertEquals("Paused on One", shadowOf(service()).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void skipButtonsMoveByShortAndLongTimesAcrossTracks() throws Exception {
        start(BOOK);
        click(R.id.SkipFwd);
        // The short forward skip defaults to 10 s, so 0 becomes 10. The next steps trace 10 + 60
        // long = 70, 70 - 10 short = 60, and 60 - 60 long = 0.
        assertEquals("Time: 0:00:10 of 0:01:40", text(R.id.TimeLabel));
        longClick(R.id.SkipFwd);
        assertEquals(70, service().getCurrentPosition());
        click(R.id.SkipRwd);
        assertEquals(60, service().getCurrentPosition());
        longClick(R.id.SkipRwd);
        assertEquals(0, service().getCurrentPosition());
        click(R.id.PlayButton);
        service().seekTo(95);
        idle(0);
        // From 95 s a 10 s skip overshoots the 100 s track by 5 and lands 5 s into track Two.
        // Skipping back 10 from 5 then lands at 100 - 5 = 95 in track One.
        click(R.id.SkipFwd);
        assertEquals("Two", text(R.id.TrackTitle));
        assertEquals(5, service().getCurrentPosition());
        click(R.id.SkipRwd);
        assertEquals("One", text(R.id.TrackTitle));
        assertEquals(95, service().getCurrentPosition());
        // The same two crossings repeated while paused give the same track and position.
        click(R.id.PlayButton);
        click(R.id.SkipFwd);
        click(R.id.PlayButton);
        assertEquals("Two", text(R.id.TrackTitle));
        assertEquals(5, service().getCurrentPosition());
        click(R.id.PlayButton);
        click(R.id.SkipRwd);
        click(R.id.PlayButton);
        assertEquals("One", text(R.id.TrackTitle));
        assertEquals(95, service().getCurrentPosition());
    }

    @Test
    public void nextAndPrevChangeTrackAndEndedTracksMoveOn() throws Exception {
        start(BOOK);
        click(R.id.NextButton);
        assertEquals("Two", text(R.id.TrackTitle));
        click(R.id.PrevButton);
        assertEquals("One", text(R.id.TrackTitle));
        click(R.id.PlayButton);
        // 101 s of play passes the end of the 100 s track One, which moves on to Two and keeps
        // playing. Another 51 s passes Two's 50 s end, and playback stops on the last track.
        idle(101_000);
        assertEquals("Two", text(R.id.TrackTitle));
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        idle(51_000);
        assertEquals(R.drawable.ic_play, playImage());
        assertFalse(service().isPlaying());
    }

    @Test
    public void draggingTheSeekBarsSeeksAndChangesTrack() throws Exception {
        start(BOOK);
        SeekBar time = player.findViewById(R.id.TimeSeekBar);
        SeekBar.OnSeekBarChangeListener timeListener = shadowOf(time).getOnSeekBarChangeListener();
        click(R.id.PlayButton);
        // Playback is off while the thumb is held; after release and idle(0) the service is at the
        // dragged 42 s and playing again.
        timeListener.onStartTrackingTouch(time);
        assertFalse(service().isPlaying());
        time.setProgress(42);
        timeListener.onProgressChanged(time, 42, true);
        timeListener.onStopTrackingTouch(time);
        idle(0);
        assertTrue(service().isPlaying());
        assertEquals(42, service().getCurrentPosition());
        SeekBar track = player.findViewById(R.id.TrackSeekBar);
        // The track bar's progress is a zero-based track index: 1 selects the second track, Two.
        shadowOf(track).getOnSeekBarChangeListener().onProgressChanged(track, 1, true);
        assertEquals("Two", text(R.id.TrackTitle));
    }

    @Test
    public void lockTogglesSlidersAndTrackButtonsAndPersists() throws Exception {
        // DisableTrackSlider keeps the track bar disabled even after the lock is released, as the
        // later asserts show.
        setPref("DisableTrackSlider", true);
        start(BOOK);
        MenuItem lock = select(player, R.id.lockMenu);
        assertTrue(Conf.trackLock);
        assertFalse(player.findViewById(R.id.TrackSeekBar).isEnabled());
        assertFalse(player.findViewById(R.id.TimeSeekBar).isEnabled());
        assertFalse(player.findViewById(R.id.PrevButton).isEnabled());
        assertFalse(player.findViewById(R.id.NextButton).isEnabled());
        assertEquals(R.drawable.ic_action_padlock_locked, shadowOf(lock.getIcon()).getCreatedFromResId());
        // Reloading Conf from preferences still gives a locked state, so the toggle is persisted
        // and not only held in memory.
        Conf.init(player, true);
        assertTrue(Conf.trackLock);
        // The second toggle unlocks: Next and the time bar come back, while the track bar stays
        // disabled under DisableTrackSlider.
        lock = select(player, R.id.lockMenu);
        assertTrue(player.findViewById(R.id.NextButton).isEnabled());
        assertTrue(player.findViewById(R.id.TimeSeekBar).isEnabled());
        assertFalse(player.findViewById(R.id.TrackSeekBar).isEnabled());
        assertEquals(R.drawable.ic_action_padlock_unlocked, shadowOf(lock.getIcon()).getCreatedFromResId());
    }

    @Test
    public void settingsOpenAndAChangedSkipTimeTakesEffect() throws Exception {
        start(BOOK);
        select(player, R.id.settings);
        EditSettings settings = (EditSettings) Phone.follow(player);
        // 18 is the count of entries on the top-level settings screen; adding or removing a
        // preference changes it.
        assertEquals(18, settings.getPreferenceScreen().getPreferenceCount());
        ((android.preference.EditTextPreference) settings.findPreference("SkipFwdTime")).setText("30");
        settings.finish();
        // SkipFwdTime 30 applies once the result reaches the player, so one short skip from 0
        // lands at 30 s.
        Phone.returnResult(settings, player);
        click(R.id.SkipFwd);
        assertEquals(30, service().getCurrentPosition());
    }

    @Test
    public void aboutShowsTheProgramAndVersion() throws Exception {
        start(BOOK);
        select(player, R.id.about);
        Activity about = Phone.follow(player);
        // App name and version joined by one space, as AboutActivity builds them; the TextView set
        // as content view is child 0 of android.R.id.content.
        assertEquals("Audio Book Player 1.0",
                ((TextView) about.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0)).getText().toString());
    }

    @Test
    public void adsShowWhenEnabledAndAreGoneWithAThankYouWhenNot() throws Exception {
        start(BOOK);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ad).getVisibility());
        // The flag is committed and a new player launched; that new player hides the ad view and
        // shows the thank-you toast.
        Conf.showAds = false;
        Conf.commit(player);
        player = (AudioBookPlayer) Phone.launch();
        assertEquals(View.GONE, player.findViewById(R.id.ad).getVisibility());
        assertEquals("Ads disabled, thank you !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acraReportsUncaughtExceptionsWithTheLogLines() throws Exception {
        start(BOOK);
        // ACRA's reporter must be installed as the default uncaught exception handler once the app
        // has started.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        T.d("a line for the report");
        boolean kept = false;
        // The line lands under one of the three-digit keys 000 to 199, with a prefix before the
        // colon. So every slot is scanned and only the ending is compared.
        for (int i = 0; i < 200; i++) {
            kept |= String.valueOf(ACRA.getErrorReporter().getCustomData(String.format("%03d", i))).endsWith(":a line for the report");
        }
        assertTrue(kept);
    }

    @Test
    public void aBurstOfLockTogglesCrashesFiveSecondsLater() throws Exception {
        start(BOOK);
        for (int i = 0; i < 7; i++) {
            select(player, R.id.lockMenu);
        }
        idle(4900);
        try {
            idle(200);
            fail("no crash");
        } catch (NullPointerException expected) {
        }
    }
}
