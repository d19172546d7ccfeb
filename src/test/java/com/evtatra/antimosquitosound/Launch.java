/*
 * Host.launch binds the services and sets the screen up. The views are then read into one text
 * block printed to standard output, and the whole window is drawn into a bitmap saved as PNG. The
 * native graphics mode is what makes that drawing render.
 */
package com.evtatra.antimosquitosound;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, prints what the screen shows and writes a
 * screenshot to target/screenshot.png. Run by name (see README); the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		final Audio536167 activity = Host.launch();
		final StringBuilder out = new StringBuilder("\n=== " + activity.getSupportActionBar().getTitle() + " ===\n");
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only the rows the RecyclerView has laid out are listed, which may be fewer than the
		// playlist holds.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			final View row = recycler.getChildAt(i);
			// Rows are numbered from 1.
			out.append(i + 1).append(". ").append(((TextView) row.findViewById(R.id.row_title)).getText())
				.append(" - ").append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
		}
		out.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
		out.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
			.append(((TextView) activity.findViewById(R.id.time_total)).getText())
			.append(", seek bar ").append(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled").append('\n');
		out.append("Play button ").append(visibility(activity, R.id.play)).append(", pause button ")
			.append(visibility(activity, R.id.pause)).append('\n');
		System.out.println(out);

		final View root = activity.getWindow().getDecorView();
		// The decor view's laid-out size sets the bitmap; a zero width or height makes
		// createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream file = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static String visibility(final Audio536167 activity, final int id) {
		// INVISIBLE and GONE both print as hidden.
		return View.VISIBLE == activity.findViewById(id).getVisibility() ? "shown" : "hidden";
	}
}
