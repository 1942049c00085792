/*
 * Opens the screen named by the screen property, the launcher by default, through ScreenDriver
 * after making sure the track server runs. It lays the window out at 720 x 1280 px and prints the
 * title, the now-playing fields, the control states, the stored shuffle and repeat modes, and the
 * rows in view. It then draws the same window into a PNG under target.
 */
package com.Dalridex.ML.Savage;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches a screen under Robolectric, which stands in for the device, prints what it
 * shows and saves a picture of it as target/<screen>.png.
 * Run: mvn -B test -Dtest=StartScreen -Dscreen=Audio314604 (the launcher when -Dscreen is left out)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		ScreenDriver.startServer();
		String name = System.getProperty("screen", "Audio314604");
		ScreenDriver driver = new ScreenDriver();
		// The property holds a simple class name and is resolved in the app's package. An unknown
		// name fails with ClassNotFoundException.
		Activity screen = driver.open(Class.forName("com.Dalridex.ML.Savage." + name).asSubclass(Activity.class));

		// The window as the device lays it out: 360 x 640 dp at xhdpi
		View window = screen.getWindow().getDecorView();
		// 360 x 640 dp at the xhdpi density of 2 gives 720 x 1280 px, matching the configured
		// qualifiers.
		window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 720, 1280);
		StringBuilder shown = new StringBuilder("\n== " + name + ": " + screen.getTitle() + "\n");
		shown.append("now playing: ").append(text(screen, R.id.track_title)).append("  time ")
				.append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total)).append('\n');
		// Read straight from the screen's preference file, and the printed defaults are used when
		// a mode was never stored.
		SharedPreferences modes = screen.getSharedPreferences("com.Dalridex.ML.Savage.AudioActivity", 0);
		shown.append("controls: ").append(state(screen, R.id.prev, "prev")).append(state(screen, R.id.play, "play"))
				.append(state(screen, R.id.pause, "pause")).append(state(screen, R.id.next, "next"))
				.append(state(screen, R.id.seekbar, "seekbar")).append(" shuffle ")
				.append(modes.getString("PLAYLIST_MODE", "SEQUENTIAL")).append(", repeat ")
				.append(modes.getString("REPEAT_MODE", "OFF")).append('\n');
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only attached children are listed, so after layout this can be fewer than the adapter
		// count printed below.
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			View row = rows.getChildAt(i);
			// A visible current marker prints " > " before the row, other rows get three spaces.
			shown.append(row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? " > " : "   ")
					.append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
					.append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
		}
		shown.append("(").append(rows.getAdapter().getItemCount()).append(" rows, ").append(rows.getChildCount())
				.append(" in view)\n");
		System.out.println(shown);

		// Same size as the layout, so the whole window fits the picture.
		Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
	}

	private static String text(Activity screen, int id)
	{
		// String.valueOf prints a null text as "null" rather than throwing.
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}

	private static String state(Activity screen, int id, String name)
	{
		View view = screen.findViewById(id);
		// A hidden view prints "(hidden)" whatever its enabled state. A visible disabled play
		// button prints " play(off)" and an enabled one " play".
		return " " + name + (view.getVisibility() != View.VISIBLE ? "(hidden)" : view.isEnabled() ? "" : "(off)");
	}
}
