/*
 * Holds one track's duration, title, artist and file name as plain fields.
 */
package com.fenridex.audioBookPlayer2;

class Track {
    int  duration;
    String title;
    String artist;
    String fileName;
}
