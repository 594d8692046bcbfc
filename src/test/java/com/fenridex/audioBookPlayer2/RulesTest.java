/*
 * Tests the rules below the screens directly: how AudioBookDB reads albums and tracks from the
 * media store, and how setting an album or track handles bad input. It also covers where skips
 * stop at album edges, the BugTimer's wait and fade events, the MoveDetector's baseline and
 * threshold, and what Conf keeps per album and writes back on commit. Two tests use start(BOOK) to
 * get a running service; the others call the classes without the launcher.
 */
package com.fenridex.audioBookPlayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.hardware.Sensor;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
    @Test
    public void audioBookDbSkipsAlbumsWithoutKeyFindsNoUnknownIdAndOrdersTracks() throws Exception {
        // BOOK rows go in reversed, yet the tracks still come back One then Two.
        Phone.fillMediaStore(Arrays.asList(BOOK[1], BOOK[0]));
        ContentValues noKey = new ContentValues();
        noKey.put(Media.ALBUM_ID, 5);
        noKey.put(Media.ALBUM, "Aardvark");
        noKey.put(Media.DATA, "/sdcard/AudioBooks/Aardvark/1.mp3");
        // This row has an album id, name and path but no other media columns, and the reader
        // leaves its album out.
        Phone.app().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, noKey);
        AudioBookDB db = new AudioBookDB(Phone.app(), null);
        AudioBookDB.Album book = db.getNext();
        assertEquals("Book", book.getAlbum());
        // The Aardvark row yields no second album.
        assertNull(db.getNext());
        assertEquals("Book", db.getAlbumAtPos(1).getAlbum());
        assertEquals("One", book.getTracks()[0].name);
        assertEquals("Two", book.getTracks()[1].name);
        // An album id absent from the store gives null.
        assertNull(AudioBookDB.getAlbumFromId(Phone.app(), 42));
    }

    @Test
    public void setAlbumRefusesAnEmptyAlbumAndResetsASavedTrackOrPositionOutOfRange() throws Exception {
        // Saved track 5 and position 500 s for album 7 are out of range for its two tracks and its
        // 100 s first track, so the service falls back to track One at 0.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putInt("Track_7", 5).putInt("Position_7", 500).commit();
        start(BOOK);
        assertEquals("One", text(R.id.TrackTitle));
        assertEquals(0, service().getCurrentPosition());
        // An album with zero tracks, made as an inner Album of a fresh AudioBookDB. setAlbum
        // refuses it with a toast and keeps album 7.
        AudioBookDB.Album empty = new AudioBookDB(Phone.app(), null).new Album(99, "none", "Empty", "Nobody", 0);
        assertFalse(service().setAlbum(empty));
        assertEquals("Selected album has no tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(7, service().getAlbumId());
    }

    @Test
    public void skipsStopAtTheAlbumEdgesAndPrevRewindsAPlayingTrack() throws Exception {
        start(BOOK);
        click(R.id.PlayButton);
        // A long rewind at 0 on the first track stays at 0, with no track before it to move into.
        service().skipRwdLong();
        idle(0);
        assertEquals(0, service().getCurrentPosition());
        service().playNext();
        idle(2000);
        // After 2 s of play on Two, Prev rewinds Two to 0 instead of changing track; the second
        // Prev then goes to One.
        service().playPrev();
        idle(0);
        assertEquals("Two", text(R.id.TrackTitle));
        assertEquals(0, service().getCurrentPosition());
        service().playPrev();
        assertEquals("One", text(R.id.TrackTitle));
        service().playNext();
        // A long forward from 0 on the last, 50 s track asks for 60 s and stops at 50, with no
        // next track.
        service().skipFwdLong();
        idle(0);
        assertEquals("Two", text(R.id.TrackTitle));
        assertEquals(50, service().getCurrentPosition());
        // Track index 5 is out of range for two tracks, and the current track stays Two.
        service().setTrack(5);
        assertEquals("Two", text(R.id.TrackTitle));
    }

    @Test
    public void bugTimerPingDuringFadeCancelsAndWaitsAgainAndZeroNeverFades() {
        // Each listener call is recorded as a string, onSleepTimeout as seconds/total.
        List<String> events = new ArrayList<>();
        BugTimer timer = new BugTimer(Phone.app());
        timer.setOnSleepListener(new BugTimer.OnSleepListener() {
            public void onSleep() {
                events.add("sleep");
            }

            public void onCancel() {
                events.add("cancel");
            }

            public void onSleepTimeout(int seconds, int total) {
                events.add(seconds + "/" + total);
            }
        });
        // The first 0/3 arrives within 2.5 s. The ping cancels it, and a second 0/3 arrives within
        // the next 2.5 s with no 1/3 in between.
        timer.setConfiguration(false, 2, 3, 3);
        timer.start();
        idle(2500);
        timer.ping();
        idle(2500);
        assertEquals(Arrays.asList("0/3", "cancel", "0/3"), events);
        // With 0 in place of 2, restarting adds only the cancel of the running fade, and no fade
        // begins in 60 s.
        timer.setConfiguration(false, 0, 3, 3);
        timer.start();
        idle(60_000);
        assertEquals(Arrays.asList("0/3", "cancel", "0/3", "cancel"), events);
    }

    @Test
    public void moveDetectorTakesFourReadingsAsBaselineFiresPastTheThresholdAndHoldsTheLockOnlyWhileListening() {
        // A one-element array lets the anonymous listener count moves.
        int[] moves = {0};
        MoveDetectedListener listener = new MoveDetectedListener() {
            void onMoveDetected() {
                moves[0]++;
            }
        };
        // A detector made before any accelerometer exists holds no wake lock after a listener is
        // set.
        new MoveDetector(Phone.app()).setOnMoveDetectedListener(listener, 3);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Sensor accelerometer = accelerometer();
        MoveDetector detector = new MoveDetector(Phone.app());
        detector.setOnMoveDetectedListener(listener, 3);
        // The first four readings, three zeros then {9, 9, 9}, form the baseline. The last two
        // differ from {9, 9, 9} by 2.9 on y and by 4 on z, either side of the threshold 3, and
        // exactly one move is counted.
        float[][] readings = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {9, 9, 9}, {9, 11.9f, 9}, {9, 9, 5}};
        for (float[] values : readings) {
            shake(accelerometer, values);
        }
        assertEquals(1, moves[0]);
        // Setting and then removing the listener must leave the wake lock released.
        detector.setOnMoveDetectedListener(listener, 3);
        detector.removeOnMoveDetectedListener(listener);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void confKeepsPositionsPerAlbumAndCommitWritesBackItsThreeFields() throws Exception {
        Phone.fillMediaStore(Arrays.asList(BOOK));
        AudioBookDB db = new AudioBookDB(Phone.app(), null);
        AudioBookDB.Album a = db.new Album(7, "a", "A", "X", 0);
        AudioBookDB.Album b = db.new Album(8, "b", "B", "Y", 0);
        // Positions and tracks are kept per album id, so the values for albums 7 and 8 do not
        // overwrite each other.
        Conf.setPosForAlbum(a, 30);
        Conf.setPosForAlbum(b, 40);
        Conf.setTrackForAlbum(a, 1);
        Conf.setTrackForAlbum(b, 2);
        assertEquals(30, Conf.getPosOfAlbum(a));
        assertEquals(40, Conf.getPosOfAlbum(b));
        assertEquals(1, Conf.getTrackOfAlbum(a));
        assertEquals(2, Conf.getTrackOfAlbum(b));
        Conf.showAds = false;
        Conf.trackLock = true;
        Conf.albumId = 8;
        Conf.skipFwdTime = 99;
        // commit writes back showAds, trackLock and albumId. The 99 in skipFwdTime is not written,
        // so after init it reads 10 from preferences.
        Conf.commit(Phone.app());
        Conf.init(Phone.app(), true);
        assertFalse(Conf.showAds);
        assertTrue(Conf.trackLock);
        assertEquals(8, Conf.albumId);
        assertEquals(10, Conf.skipFwdTime);
    }
}
