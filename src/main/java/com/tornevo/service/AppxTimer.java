/*
 * Wraps a java.util.Timer that hands a fixed-size copy of caller data to AppxService.timerExpired,
 * either once after delay milliseconds or repeatedly every delay milliseconds in TIMER_LOOP mode.
 * The callback runs on the Timer's own thread; Stop cancels both task and timer, and a one-shot
 * timer clears mIsRunning after firing.
 */
package com.tornevo.service;

import java.util.Timer;
import java.util.TimerTask;

public class AppxTimer
{
	private AppxTimerTask mTimerTask;
	private Timer mTimer;
	private byte mData[];
	private AppxService mService = null;
	public boolean mIsRunning = true;
	private int mMode;
	
	public static final int TIMER_LOOP		= 2;
	public static final int TIMER_NOLOOP	= 3;
	
	public int mMid = 0;
	public int mId = 0;
	
	public AppxTimer(byte[] data, int delay, int mode, int mid, int id, AppxService service)
	{
		mService = service;
		mIsRunning = true;
		
		mData = new byte[AppxService.TIMER_DATA_LEN];
		// data must hold at least TIMER_DATA_LEN bytes, or arraycopy throws.
		System.arraycopy(data, 0, mData, 0, AppxService.TIMER_DATA_LEN);

		mTimer = new Timer();
		mTimerTask = new AppxTimerTask();

		mMode = mode;
		mMid = mid;
		mId = id;

		if (TIMER_LOOP == mMode)
		{
			mTimer.schedule(mTimerTask, delay, delay);
		}
		else
		{
			mTimer.schedule(mTimerTask, delay);
		}
	}

	class AppxTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (mIsRunning)
			{
				mService.timerExpired(mData);

				if (TIMER_LOOP != mMode)
				{
					mIsRunning = false;
				}
			}
		}
	}

	public void Stop()
	{
		mTimerTask.cancel();
		mTimer.cancel();
		mIsRunning = false;
	}
	
	private static final String TAG = "AppX.Timer";
}
