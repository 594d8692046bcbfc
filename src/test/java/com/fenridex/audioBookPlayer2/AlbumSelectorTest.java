/*
 * Checks the album selector screen against a filled media store: which albums it lists and with
 * which authors, and how the AudioBooksFolder preference narrows the list. It also covers the
 * placeholder shown when nothing is found, and the settings, about and rescan menu entries. Each
 * test fills the store, serves the player service and launches the app, then follows the launcher
 * to the selector it opens. rows() reduces the adapter to one string, so a whole list is compared
 * in a single assertion.
 */
package com.fenridex.audioBookPlayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumSelectorTest extends AppTestBase {
    /**
     * Same column order as BOOK, as the assertions read them: album id, album, author, track
     * number, title, duration in ms, file path. Album 9 has one track under /sdcard/Music and one
     * under /sdcard/AudioBooks.
     */
    static final String[][] SONGS = {
            {"8", "Songs", "Bob Singer", "1", "Song", "200000", "/sdcard/Music/Songs/1.mp3"},
            {"9", "Mixed", "Cy", "1", "Outside", "1000", "/sdcard/Music/Mixed/1.mp3"},
            {"9", "Mixed", "Cy", "2", "Inside", "1000", "/sdcard/AudioBooks/Mixed/2.mp3"}};

    /**
     * The launcher opens the selector itself, so the activity that follow() returns is the
     * selector, not the player.
     */
    private AudioBookSelectorView selector(String[]... rows) throws Exception {
        Phone.fillMediaStore(Arrays.asList(rows));
        Phone.serveService();
        return (AudioBookSelectorView) Phone.follow(Phone.launch());
    }

    /**
     * Each row becomes title|author; and a row without a text2 view adds an empty author instead
     * of failing.
     */
    private static String rows(AudioBookSelectorView selector) {
        StringBuilder shown = new StringBuilder();
        ListAdapter adapter = selector.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, selector.getListView());
            shown.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('|');
            TextView author = row.findViewById(android.R.id.text2);
            shown.append(author == null ? "" : author.getText()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void listsAlbumsWithAuthorsAndOnlyAudiobooksFolderWhenSet() throws Exception {
        AudioBookSelectorView all = selector(BOOK[0], BOOK[1], SONGS[0], SONGS[1], SONGS[2]);
        // The rows go in as Book, Songs, Mixed and come out sorted by album name: Book, Mixed,
        // Songs.
        assertEquals("Book|Ann Author;Mixed|Cy;Songs|Bob Singer;", rows(all));
        setPref("AudioBooksFolder", true);
        Conf.init(all, true);
        // Mixed is dropped even though its second track lies under /sdcard/AudioBooks, so one
        // track in that folder does not keep an album in the list.
        assertEquals("Book|Ann Author;", rows((AudioBookSelectorView) Phone.follow(Phone.launch())));
    }

    @Test
    public void withNoAlbumsShowsOnePlaceholderRowThatATapIgnores() throws Exception {
        AudioBookSelectorView selector = selector();
        assertEquals(1, selector.getListAdapter().getCount());
        assertTrue(rows(selector).startsWith("No audiobooks/albums found."));
        // A tap on the placeholder row must leave the selector open.
        selector.getListView().performItemClick(null, 0, 0);
        assertFalse(selector.isFinishing());
    }

    @Test
    public void settingsOpenAndTheListFollowsTheFolderSetting() throws Exception {
        AudioBookSelectorView selector = selector(BOOK[0], SONGS[0]);
        select(selector, R.id.settings);
        EditSettings settings = (EditSettings) Phone.follow(selector);
        ((CheckBoxPreference) settings.findPreference("AudioBooksFolder")).setChecked(true);
        settings.finish();
        // The checkbox wrote the preference. Once the finished settings screen hands its result
        // back, the selector lists again and the song album under /sdcard/Music is gone.
        Phone.returnResult(settings, selector);
        assertEquals("Book|Ann Author;", rows(selector));
    }

    @Test
    public void aboutOpensFromTheSelector() throws Exception {
        AudioBookSelectorView selector = selector(BOOK);
        select(selector, R.id.about);
        assertTrue(Phone.follow(selector) instanceof AboutActivity);
    }

    @Test
    public void rescanStartsTheMediaScannerAndListsAnewWhenItFinishes() throws Exception {
        AudioBookSelectorView selector = selector(BOOK);
        select(selector, R.id.rescan);
        // The last started service is the scan request, and it is checked by the platform media
        // scanner's class name.
        java.util.List<Intent> started = shadowOf(Phone.app()).getAllStartedServices();
        Intent scan = started.get(started.size() - 1);
        assertEquals("com.android.providers.media.MediaScannerService", scan.getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Phone.fillMediaStore(Arrays.<String[]>asList(SONGS[0]));
        // The store is refilled before the scanner-finished broadcast, so the list made after the
        // broadcast shows only the song album and the progress dialog is closed.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Songs|Bob Singer;", rows(selector));
    }
}
