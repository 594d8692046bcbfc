/*
 * Shared harness for the Robolectric tests: it reloads Conf before each test, drives the app
 * through its launcher the way a user would, and offers helpers for clicks, menu choices, sensor
 * events, preference writes and advancing the main looper's clock. start() leaves the player, the
 * service controller and the latest media player shadow in fields that the subclasses' assertions
 * read. click, longClick and select end with idle(0), so work the app posted to the main looper
 * has run before the next assertion.
 */
package com.fenridex.audioBookPlayer2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Starts the app as Phone does, on the test's own rows; Conf is reloaded as a new process would. */
abstract class AppTestBase {
    /**
     * Album 7 with two tracks of 100000 ms and 50000 ms, which the player's time label shows as
     * 0:01:40 and 0:00:50.
     */
    static final String[][] BOOK = {
            {"7", "Book", "Ann Author", "1", "One", "100000", "/sdcard/AudioBooks/Book/1.mp3"},
            {"7", "Book", "Ann Author", "2", "Two", "50000", "/sdcard/AudioBooks/Book/2.mp3"}};
    ServiceController<PlayerService> service;
    AudioBookPlayer player;
    ShadowMediaPlayer mediaPlayer;

    @Before
    public void newProcess() {
        Conf.init(Phone.app(), true);
        // The listener overwrites mediaPlayer on every creation, so tests see the newest player's
        // shadow, not the first one made.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = shadow);
    }

    /** Fills the media store, starts the launcher and picks the first album that the selector lists. */
    AudioBookPlayer start(String[]... rows) throws Exception {
        Phone.fillMediaStore(Arrays.asList(rows));
        service = Phone.serveService();
        player = (AudioBookPlayer) Phone.launch();
        AudioBookSelectorView selector = (AudioBookSelectorView) Phone.follow(player);
        // Picks row 0, the first album in the selector's sorted list; the choice only reaches the
        // player once returnResult delivers the selector's result.
        selector.getListView().performItemClick(null, 0, 0);
        Phone.returnResult(selector, player);
        return player;
    }

    PlayerService service() {
        return service.get();
    }

    /** Opens the activity's options menu, picks an entry as the user does and returns it. */
    static MenuItem select(Activity activity, int id) {
        // The PopupMenu only supplies an empty Menu that the activity can inflate into without any
        // options menu being shown.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        // If the id is not in the menu, findItem gives null and that null is passed on unchanged.
        activity.onOptionsItemSelected(item);
        idle(0);
        return item;
    }

    void click(int id) {
        player.findViewById(id).performClick();
        idle(0);
    }

    void longClick(int id) {
        player.findViewById(id).performLongClick();
        idle(0);
    }

    /** Gives the phone an accelerometer; the sleep timer's shake detector looks for one when it is made. */
    static Sensor accelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        return accelerometer;
    }

    static void shake(Sensor sensor, float... values) {
        // Sends one reading with the given axis values to the listeners registered on the sensor
        // manager; unlike click, this does not idle the looper afterwards.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    private static SensorManager sensors() {
        return (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the tasks that fall due; idle(0)
        // runs only tasks already due, so timers keep waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void setPref(String key, String value) {
        // commit() writes synchronously, so a Conf.init or an activity created right after sees
        // the value.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString(key, value).commit();
    }

    static void setPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean(key, value).commit();
    }
}
