/*
 * Keeps the app's settings in static fields read from the default SharedPreferences, plus a
 * per-album playback position and track stored under keys built from the album id. init() fills
 * the fields and caches the preferences object, which every other method uses, so init must run
 * before any of them. commit() writes back only the three fields the app changes itself.
 */
package com.fenridex.audioBookPlayer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class Conf
{
    public static boolean DEBUG = false;
    public static String TAG = "AudioBookPlayer";

    public static int turnoffTime;
    public static int bugTime;
    public static boolean audioBooksFolderOnly;
    public static boolean awakeOnShake;
    public static int shakeThreshold;
    public static boolean debugTimeScale;
    public static boolean showAds;
    public static int skipFwdTime;
    public static int skipRwdTime;
    public static boolean useHeadsetButtons;
    public static boolean resumeOnHeadsetInsertion;
    private static SharedPreferences mPrefs = null;
    public static int albumId;
    public static boolean pauseOnHeadsetRemoval;
    public static int skipFwdTimeLong;
    public static int skipRwdTimeLong;
    public static boolean playNotification;
    public static boolean playAcknowledge;
    public static boolean trackLock;
    public static boolean disableTrackSlider;
    public static boolean disableTimeSlider;
    public static String orientation;

    public static void init(Context context)
    {
        init(context, false);
    }

    public static void init(Context context, boolean forceReload)
    {
        // Later calls reuse the cached values unless forceReload is set, so settings changed
        // elsewhere are picked up only by a forced reload.
        if (forceReload || mPrefs == null)
        {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            disableTrackSlider = mPrefs.getBoolean("DisableTrackSlider", false);
            disableTimeSlider = mPrefs.getBoolean("DisableTimeSlider", false);
            trackLock = mPrefs.getBoolean("trackLock", false);
            orientation = mPrefs.getString("Orientation", "auto");
            showAds = mPrefs.getBoolean("showAds", true);
            audioBooksFolderOnly = mPrefs.getBoolean("AudioBooksFolder", false);
            // Numeric settings are stored as strings, so a value that is not a whole number makes
            // parseInt throw NumberFormatException.
            skipFwdTime = Integer.parseInt(mPrefs.getString("SkipFwdTime", "10"));
            skipRwdTime = Integer.parseInt(mPrefs.getString("SkipRwdTime", "10"));
            skipFwdTimeLong = Integer.parseInt(mPrefs.getString("SkipFwdTimeLong", "60"));
            skipRwdTimeLong = Integer.parseInt(mPrefs.getString("SkipRwdTimeLong", "60"));
            useHeadsetButtons = mPrefs.getBoolean("UseHeadsetButton", true);
            pauseOnHeadsetRemoval = mPrefs.getBoolean("PauseOnHeadsetRemoval", true);
            resumeOnHeadsetInsertion = mPrefs.getBoolean("ResumeOnHeadsetInsertion", true);
            playNotification = mPrefs.getBoolean("PlayNotification", true);
            playAcknowledge = mPrefs.getBoolean("PlayAcknowledge", true);
            awakeOnShake = mPrefs.getBoolean("AwakeOnShake", true);
            turnoffTime = Integer.parseInt(mPrefs.getString("TurnOffTime", "30"));
            bugTime = Integer.parseInt(mPrefs.getString("BugTime", "5"));
            shakeThreshold = Integer.parseInt(mPrefs.getString("ShakeThreshold", "3"));
            debugTimeScale = mPrefs.getBoolean("debug", false);
            // -1 is the default when no album has been saved.
            albumId = mPrefs.getInt("AlbumId", -1);
        }
    }

    /**
     * For an album whose id is 7 this reads key "Position_7", returning 0 if nothing has been
     * saved for it.
     */
    public static int getPosOfAlbum(AudioBookDB.Album album)
    {
        return mPrefs.getInt("Position_" + album.getId(), 0);
    }

    public static int getTrackOfAlbum(AudioBookDB.Album album)
    {
        return mPrefs.getInt("Track_" + album.getId(), 0);
    }

    public static void setPosForAlbum(AudioBookDB.Album album, int pos)
    {
        // commit() writes synchronously, so the position is stored when this returns.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("Position_" + album.getId(), pos);
        editor.commit();
    }

    public static void setTrackForAlbum(AudioBookDB.Album album, int track)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("Track_" + album.getId(), track);
        editor.commit();
    }

    /**
     * Only showAds, trackLock and albumId are written; other fields keep whatever is stored, and
     * the per-album keys are untouched.
     */
    public static void commit(Context context)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("showAds", showAds);
        editor.putBoolean("trackLock", trackLock);
        editor.putInt("AlbumId", albumId);
        editor.commit();
    }
}
