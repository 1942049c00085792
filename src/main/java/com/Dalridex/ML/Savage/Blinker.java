/*
 * Repeats a task on the main looper every 500 ms: start() posts the first beat after one delay,
 * and each beat runs the task and then posts itself again until stop() removes it.
 */
package com.Dalridex.ML.Savage;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread on a steady beat, from start() until stop().
 */
public class Blinker
{
	private static final int BEAT_MILLISECONDS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable beat;
	private boolean running;

	public Blinker(final Runnable task)
	{
		beat = new Runnable()
		{
			public void run()
			{
				task.run();
				// Reposts this same Runnable object, which is what lets stop() cancel it through
				// removeCallbacks(beat).
				handler.postDelayed(this, BEAT_MILLISECONDS);
			}
		};
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(beat, BEAT_MILLISECONDS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(beat);
	}
}
