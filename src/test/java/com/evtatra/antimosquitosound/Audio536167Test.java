/*
 * Checks the Audio536167 screen end to end under Robolectric: it opens with the three shipped
 * tones and no track selected, and a tapped track's title, saved index and player state outlast a
 * pause and a recreate.
 */
package com.evtatra.antimosquitosound;

import static org.junit.Assert.assertEquals;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio536167Test {

	@Test
	public void screenOpensWithTheShippedTracks() {
		final Audio536167 activity = Host.launch();

		assertEquals("Anti Mosquito Sounds", activity.getSupportActionBar().getTitle().toString());
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		final TextView firstTitle = (TextView) recycler.getChildAt(0).findViewById(R.id.row_title);
		assertEquals("12 kHz tone", firstTitle.getText().toString());
		assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void stateKeptAcrossRotationAndPlaybackSavedOnPause() {
		// Every data source reports a 5000 ms duration, so the tapped tone can be prepared and
		// played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Host.bindServices();
		final ActivityController<Audio536167> controller = Robolectric.buildActivity(Audio536167.class).setup();
		Host.idle();
		((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
		// Delivers the PLAY intent that the row tap started; only then does the player's title
		// reach the screen.
		Host.deliverStarted();
		final String title = ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString();
		assertEquals("15 kHz tone", title);

		controller.pause();
		final SharedPreferences prefs = controller.get().getPreferences(Context.MODE_PRIVATE);
		// Row 1 was tapped, so the pause stores index 1 and the Playing state.
		assertEquals(1, prefs.getInt("currentTrack", -1));
		assertEquals("Playing", prefs.getString("playerState", null));

		controller.resume().recreate();
		// Idling lets the new screen bind and read the player's title before the check.
		Host.idle();
		assertEquals(title, ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
	}
}
