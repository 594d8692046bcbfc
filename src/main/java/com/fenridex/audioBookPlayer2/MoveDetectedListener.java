/*
 * Callback that MoveDetector invokes when a reading passes the threshold.
 */
package com.fenridex.audioBookPlayer2;

abstract class MoveDetectedListener
{
    abstract void onMoveDetected();
}
