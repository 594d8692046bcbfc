/*
 * The start: the phone's part that Robolectric, the Android host here, does not do by itself.
 * It fills the stand-in media store from stubs/media.tsv and tells Robolectric's MediaPlayer each
 * file's duration, creates PlayerService as Android does on a bind and serves its binder to
 * bindService, starts the manifest's launcher activity, follows the activity that the app starts
 * and prints the albums that the selector lists. Run it with: mvn -q test -Dtest=Phone
 */
package com.fenridex.audioBookPlayer2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Rows of stubs/media.tsv: album_id, album, artist, track, title, duration_ms, path. */
    static List<String[]> mediaTsv() throws Exception {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(Paths.get("stubs/media.tsv"));
        for (String line : lines.subList(1, lines.size())) {
            rows.add(line.split("\t"));
        }
        return rows;
    }

    /** Puts the rows into the media store and makes their files known to the MediaPlayer. */
    static void fillMediaStore(List<String[]> rows) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(Media.ALBUM_ID, Long.parseLong(row[0]));
            values.put(Media.ALBUM, row[1]);
            // The real media store derives its keys by collation, not plain lowercase, so albums
            // can group differently here.
            values.put(Media.ALBUM_KEY, row[1].toLowerCase());
            values.put(Media.ARTIST, row[2]);
            values.put(Media.ARTIST_KEY, row[2].toLowerCase());
            values.put(Media.TRACK, Integer.parseInt(row[3]));
            values.put(Media.TITLE, row[4]);
            values.put(Media.DURATION, Integer.parseInt(row[5]));
            values.put(Media.DATA, row[6]);
            app().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row[6]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(row[5]), 0));
        }
    }

    /** Creates the service and binds it, as Android does when an activity binds to it. */
    static ServiceController<PlayerService> serveService() {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        Intent intent = new Intent(app(), PlayerService.class);
        // Every bind to this component gets this one binder, and unbinding never destroys the
        // service, unlike Android.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayerService.class), service.get().onBind(intent));
        return service;
    }

    /** Starts the manifest's launcher activity and runs the main looper. */
    static Activity launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Starts the activity that from has started last, if any. */
    static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void start() throws Exception {
        fillMediaStore(mediaTsv());
        serveService();
        Activity selector = follow(launch());
        System.out.println(selector.getTitle() + ":");
        ListAdapter rows = ((AudioBookSelectorView) selector).getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, ((AudioBookSelectorView) selector).getListView());
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
