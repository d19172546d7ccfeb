package com.evtatra.antimosquitosound;

import static org.junit.Assert.assertEquals;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
