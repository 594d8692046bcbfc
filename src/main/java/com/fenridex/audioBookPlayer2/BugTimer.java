/*
 * Runs a sleep timer on a Handler: after a quiet period it starts a fadeout that reports progress
 * once a second and then calls onSleep. ping(), called by the player or by a detected shake,
 * restarts the quiet period and cancels any fadeout. start() arms the timer, stop() disarms it,
 * and setConfiguration() reapplies settings through ping(). A MoveDetector listener is set at
 * fadeout start when awake-on-shake is on, and each ping removes it.
 */
package com.fenridex.audioBookPlayer2;

import android.content.Context;
import android.os.Handler;

class BugTimer
{
    interface OnSleepListener
    {
        void onSleep();

        void onCancel();

        void onSleepTimeout(int seconds, int total);
    }

    private boolean mAwakeOnShake = true;
    /**
     * Milliseconds, since postDelayed uses it directly; setConfiguration converts seconds to it,
     * and zero or less leaves the timer unarmed.
     */
    private int mTimeToFadeout = 300;
    private int mFadeoutTime = 30;
    private int mShakeThreshold = 3;
    /**
     * Bound to the Looper of the thread that builds this object, so every runnable here runs on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private OnSleepListener mOnSleepListener = null;
    private boolean mActive = false;
    /**
     * Ticks still to run; above zero only while a fadeout is under way, which is how ping() knows
     * to call onCancel.
     */
    private int mFadeoutTimeLeft;
    private MoveDetector mMoveDetector;

    BugTimer(Context context)
    {
        mMoveDetector = new MoveDetector(context);
    }

    void setConfiguration(boolean awakeOnShake, int timeToFadeout, int fadeoutTime, int shakeThreshold)
    {
        mAwakeOnShake = awakeOnShake;
        mTimeToFadeout = timeToFadeout * 1000;
        mFadeoutTime = fadeoutTime;
        mShakeThreshold = shakeThreshold;
        ping();
    }

    void start()
    {
        T.d("BugTimer start");
        mActive = true;
        mHandler.removeCallbacks(mStartFadeoutTimer);
        if (mTimeToFadeout > 0)
            mHandler.postDelayed(mStartFadeoutTimer, mTimeToFadeout);
    }

    void stop()
    {
        T.d("BugTimer stop");
        // ping() runs while still active so it removes the shake listener and cancels a running
        // fadeout; the removals after it undo the restart that ping() posts.
        ping();
        mHandler.removeCallbacks(mFadeOutTimer);
        mHandler.removeCallbacks(mStartFadeoutTimer);
        mActive = false;
    }

    void ping()
    {
        T.d("BugTimer ping");
        if (mActive)
        {
            mHandler.removeCallbacks(mFadeOutTimer);
            mHandler.removeCallbacks(mStartFadeoutTimer);
            // Removed whatever mAwakeOnShake says now: it may have been turned off during a fadeout.
            mMoveDetector.removeOnMoveDetectedListener(null);
            if (mFadeoutTimeLeft > 0)
            {
                mOnSleepListener.onCancel();
                mFadeoutTimeLeft = 0;
            }

            if (mTimeToFadeout > 0)
                mHandler.postDelayed(mStartFadeoutTimer, mTimeToFadeout);
        }
        else
            T.d("ping while not active");
    }

    private final Runnable mStartFadeoutTimer = new Runnable()
    {
        @Override
        public void run()
        {
            T.d("BugTimer start fadeout");
            mFadeoutTimeLeft = mFadeoutTime;
            mHandler.postDelayed(mFadeOutTimer, 1);
            if (mAwakeOnShake)
                mMoveDetector.setOnMoveDetectedListener(mMoveDetectedListener, mShakeThreshold);
        }
    };

    private final Runnable mFadeOutTimer = new Runnable()
    {
        @Override
        public void run()
        {
            // With mFadeoutTime 30, the first tick reports (0, 30) and the last reports (29, 30);
            // one second later the count is zero, so stop() runs before onSleep.
            if (mFadeoutTimeLeft > 0)
            {
                if (mOnSleepListener != null)
                    mOnSleepListener.onSleepTimeout(mFadeoutTime - mFadeoutTimeLeft, mFadeoutTime);
                mHandler.postDelayed(this, 1000);
                mFadeoutTimeLeft--;
            }
            else
            {
                T.d("complete sleeptimeout");
                stop();
                if (mOnSleepListener != null)
                    mOnSleepListener.onSleep();
            }
        }
    };

    private final MoveDetectedListener mMoveDetectedListener = new MoveDetectedListener()
    {
        @Override
        void onMoveDetected()
        {
            ping();
        }
    };

    void setOnSleepListener(OnSleepListener listener)
    {
        mOnSleepListener = listener;
    }
}
