package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void landscapeRefitsColumnsToThePortraitColumnWidth()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		activity.setContentView(recycler);
		shadowOf(Looper.getMainLooper()).idle();

		// Upright, two columns are 180 px wide; 640 px fit four columns of 160 px best.
		assertEquals(640, recycler.getWidth());
		assertEquals(4, manager.getSpanCount());

		// the same list taken off and put back at the same width keeps its columns
		activity.setContentView(new View(activity));
		activity.setContentView(recycler);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount());
	}
}
