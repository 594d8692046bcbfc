/*
 * Watches the accelerometer while a MoveDetectedListener is set and calls it when any axis moves
 * further than a threshold from a baseline reading. Setting the listener registers for sensor
 * events and holds a full wake lock that also wakes the device; removing the listener unregisters
 * and releases the lock. Each set discards four readings to form the baseline, and detection then
 * compares each later event to that fixed baseline.
 */
package com.fenridex.audioBookPlayer2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.widget.Toast;

public class MoveDetector implements SensorEventListener
{
    private int mSensorType = Sensor.TYPE_ACCELEROMETER;
    private String mSensorTypeName = "accelerometer";
    private MoveDetectedListener mMoveDetectedListener;
    private float[] mLastValues = new float[3];
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mThreshold;
    private int mSkipCount;
    private PowerManager.WakeLock mWakeLock;

    MoveDetector(Context context)
    {
        T.d("MD created");

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "MoveDetecor");
        // Not counted, so one removal releases the lock however often a listener was set.
        mWakeLock.setReferenceCounted(false);

        if (mSensorManager.getSensorList(mSensorType).size() < 1)
        {
            Toast.makeText(context, "No " + mSensorTypeName + " available on this phone, disabling shake detection.", Toast.LENGTH_LONG).show();
            // With no accelerometer mSensor stays null and setting a listener does nothing.
            mSensor = null;
        }
        else
            mSensor = mSensorManager.getSensorList(mSensorType).get(0);
    }

    public void setOnMoveDetectedListener(MoveDetectedListener moveDetectedListener, int threshold)
    {
        T.d("MD move listener added");
        // Without an accelerometer nothing is stored, so a later removal finds no listener and
        // does nothing.
        if (mSensor == null) return;
        mMoveDetectedListener = moveDetectedListener;
        mThreshold = threshold;
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        T.d("MD Aquire wakelock");
        mWakeLock.acquire();
        // Each set restarts the four-reading baseline phase.
        mSkipCount = 4;
    }

    /**
     * The argument is ignored: whichever listener is set is removed.
     */
    public void removeOnMoveDetectedListener(MoveDetectedListener moveDetectedListener)
    {
        T.d("MD move listener removed");
        if (mMoveDetectedListener != null)
        {
            mMoveDetectedListener = null;
            mSensorManager.unregisterListener(this);
            T.d("MD Release wakelock");
            mWakeLock.release();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) /* required method */
    {
    }

    public void onSensorChanged(SensorEvent event)
    {
        if (mMoveDetectedListener != null)
        {
            // The baseline is not updated after the skip phase. With threshold 3 and a baseline x
            // of 0.2, a reading of x 3.5 gives a delta of 3.3 and fires; the break limits this to
            // one call per event.
            if (mSkipCount == 0)
            {
                float delta;
                for (int i = 0; i < 3; ++i)
                {
                    delta = Math.abs(event.values[i] - mLastValues[i]);
                    if (delta > mThreshold)
                    {
                        T.d("MD move detected");
                        mMoveDetectedListener.onMoveDetected();
                        break;
                    }
                }
            }
            else
            {
                // Each skipped event overwrites the baseline, so it ends as the fourth reading.
                System.arraycopy(event.values, 0, mLastValues, 0, 3);
                --mSkipCount;
            }
        }
    }
}
