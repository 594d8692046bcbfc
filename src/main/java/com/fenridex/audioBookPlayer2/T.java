/*
 * Sends debug, warning, error and toast messages to ACRA custom data as well as to the Android log
 * or a toast, so crash reports carry recent messages. Debug output reaches the Android log only
 * when Conf.DEBUG is set.
 */
package com.fenridex.audioBookPlayer2;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.acra.ACRA;

/*
 * Interface for logging, toasting and ACRAting
 */
public class T {
    private static int seqNo = 0;
    private static boolean acraInit = false;

    /**
     * Keys are zero-padded sequence numbers 000 to 199 that wrap, so message 201 overwrites key
     * 000; each value is the current millisecond time, a colon and the message.
     */
    private static void acraLog(String msg) {
        ACRA.getErrorReporter().putCustomData( String.format("%03d", seqNo), ""+System.currentTimeMillis()+":"+msg);
        seqNo++;
        if (seqNo >= 200) seqNo = 0;
    }
    
    /**
     * Log debug message
     * 
     * @param msg
     */
    public static void d(String msg) {
        acraLog(msg);
        if (Conf.DEBUG) {
            Log.d(Conf.TAG, msg);
        }
    }

    /**
     * Handle warnings
     * 
     * @param msg
     */
    public static void w(String msg) {
        acraLog("Warning: "+msg);
        Log.w(Conf.TAG, msg);
    }

    /**
     * Handle errors
     * 
     * @param msg
     */
    public static void e(String msg) {
        acraLog("Error:"+msg);
        Log.e(Conf.TAG, msg);
    }

    public static void toast(Context c, String msg, int duration) {
        acraLog("Toast:"+msg);
        Toast.makeText(c, msg, duration).show();
    }
    public static void toast(Context c, String msg) {
        toast(c, msg, Toast.LENGTH_LONG);
    }

    public static void acraInitialized() {
        acraInit = true;
    }
    
}
