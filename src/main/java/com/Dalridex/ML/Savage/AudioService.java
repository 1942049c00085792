package com.Dalridex.ML.Savage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: the playback service lands with issue 5.
public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
