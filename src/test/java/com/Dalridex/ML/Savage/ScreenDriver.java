/*
 * Runs one screen under Robolectric with its services wired up. The constructor registers the
 * binders that bound services hand over and gives every media source a fixed length. open() and
 * pass() both end in settle(), which runs the main looper and feeds queued started-service intents
 * through deliver() to service instances created once per class. Binders and delivered intents
 * therefore reach the same instance. row() lays out the track list of the screen opened last, so
 * it needs open() first.
 */
package com.Dalridex.ML.Savage;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen under Robolectric the way the device runs the app: bound services answer with
 * their binders, started services get their intents, broadcasts and the main looper run, and the
 * media player knows every track (30 s long). The screens' remote tracks are served by
 * stubs/server.py on localhost:8765, started here when nothing listens there.
 */
class ScreenDriver
{
	/**
	 * Every data source the media player opens reports this length and no preparation delay, so a
	 * track lasts 30 s of looper time.
	 */
	static final int TRACK_MILLISECONDS = 30000;
	/**
	 * Shared by all drivers and left null when something already listened on the port.
	 */
	private static Process server;

	final Application app = RuntimeEnvironment.getApplication();
	/** The intents handed to started services, in order */
	final List<Intent> started = new ArrayList<Intent>();
	/**
	 * One instance per service class, created on first use. A binder registered in the constructor
	 * and a later onStartCommand therefore act on the same object.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	ActivityController<? extends Activity> controller;
	/**
	 * The intent passed to deliver() before the current one, compared by identity to skip an
	 * intent reported a second time.
	 */
	private Intent lastDelivered;

	static void startServer() throws Exception
	{
		if (listening())
			return;
		server = new ProcessBuilder("python3", "stubs/server.py", "8765").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls at most 100 times at 50 ms, about 5 s, and then carries on even if the server
		// never answered.
		for (int i = 0; i < 100 && !listening(); i++)
			Thread.sleep(50);
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
	}

	private static boolean listening()
	{
		// Any IOException, such as a refused connection, is read as nothing listening.
		try (Socket socket = new Socket("127.0.0.1", 8765))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	ScreenDriver()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECONDS, 0));
		// The cast makes a one-element array holding null, so the cache service binds for an
		// intent with no action. A bare null would pass a null array and the loop would throw.
		bindable(AudioCacheService.class, (String) null);
		// Calling service() here already creates AudioService, so its play action can be read for
		// the second binding.
		bindable(AudioService.class, "com.Dalridex.ML.Savage.audio.action.START", service(AudioService.class).getPlayAction());
	}

	/** Binding to the service with one of these actions hands over its binder */
	private void bindable(Class<? extends Service> type, String... actions)
	{
		// Each action maps to the same binder, taken from a single onBind call.
		for (String action : actions)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
					new ComponentName(app, type), service(type).onBind(new Intent(app, type)));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Creates, starts and resumes the screen, and lets what it started run */
	<T extends Activity> T open(Class<T> screen)
	{
		// setup() runs create, start, post-create, resume and makes the activity visible before
		// settling.
		controller = Robolectric.buildActivity(screen).setup();
		settle();
		return screen.cast(controller.get());
	}

	/** Whether a started service was handed an intent with the action */
	boolean wasStarted(String action)
	{
		for (Intent intent : started)
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	/**
	 * Hands the started services their intents and runs the main looper until nothing is left,
	 * giving background tasks (downloads, track info) a moment to finish.
	 */
	void settle()
	{
		// quiet counts consecutive rounds with no new intent and a delivery resets it. So settle
		// returns only after eight empty rounds, at least 200 ms of sleeping with nothing queued.
		for (int quiet = 0; quiet < 8; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null)
			{
				deliver(intent);
				quiet = 0;
			}
			else
			{
				quiet++;
				sleep(25);
			}
		}
	}

	/**
	 * Robolectric lists a bound service's intent among the started ones; Android only binds it. So
	 * binding intents are not delivered: the cache service's and the audio service's START, and
	 * an intent that was just delivered and then used to bind.
	 */
	private void deliver(Intent intent)
	{
		String action = intent.getAction();
		String type = intent.getComponent().getClassName();
		boolean binding = intent == lastDelivered
				|| (action == null && type.equals(AudioCacheService.class.getName()))
				|| "com.Dalridex.ML.Savage.audio.action.START".equals(action);
		// Recorded even for skipped intents, so the same object coming back is recognised as a
		// binding.
		lastDelivered = intent;
		if (binding)
			return;
		started.add(intent);
		try
		{
			Class<?> serviceClass = Class.forName(type);
			Service service = service(serviceClass.asSubclass(Service.class));
			if (service instanceof IntentService)
			{
				// getDeclaredMethod finds only a handler declared on the concrete class. Otherwise
				// the lookup fails and ends in the AssertionError below.
				Method handler = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
				handler.setAccessible(true);
				handler.invoke(service, intent);
			}
			else
				service.onStartCommand(intent, 0, started.size());
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper's clock run on, as playback time passes */
	void pass(long milliseconds)
	{
		// idleFor moves the looper clock forward and runs what falls due, such as playback
		// progress. settle() then handles the services those tasks started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(milliseconds));
		settle();
	}

	static void sleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** The row of the screen's track list at a position, laid out */
	View row(int position)
	{
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// A tall exact size lets the recycler bind many rows. A position it did not lay out has no
		// holder, and reading itemView then throws.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 8000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}
}
