/*
 * Launches the app on the media store rows from Phone.mediaTsv(). It checks that the launcher,
 * with the service served, opens the selector listing those rows' two albums.
 */
package com.fenridex.audioBookPlayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void launcherConnectsToServiceAndOpensSelectorListingAlbums() throws Exception {
        Phone.fillMediaStore(Phone.mediaTsv());
        Phone.serveService();
        Activity player = Phone.launch();
        assertTrue(player instanceof AudioBookPlayer);
        Activity selector = Phone.follow(player);
        ListAdapter rows = ((AudioBookSelectorView) selector).getListAdapter();
        assertEquals(2, rows.getCount());
        // Adapter items are Album objects in list order, read here through getAlbum and getAuthor.
        assertEquals("Aesop's Fables", ((AudioBookDB.Album) rows.getItem(0)).getAlbum());
        assertEquals("H. G. Wells", ((AudioBookDB.Album) rows.getItem(1)).getAuthor());
    }
}
