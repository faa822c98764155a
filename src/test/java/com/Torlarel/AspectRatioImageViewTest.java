package com.Torlarel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	// A 100x200 drawable in a 300x300 spec, inside a 400x400 ancestor whose size times the ratio
	// (0.25 -> 100) caps the adjusted side's source.
	private static View measure(String adjustBy, String ratioAttr)
	{
		Context context = RuntimeEnvironment.getApplication();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustBy, adjustBy)
				.addAttribute(ratioAttr.equals("width") ? R.attr.widthRatio : R.attr.heightRatio, "0.25")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(100, 200);
		view.setImageDrawable(drawable);

		FrameLayout parent = new FrameLayout(context);
		parent.setId(R.id.recycler);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);

		int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return view;
	}

	@Test
	public void adjustedSideFollowsTheDrawableRatioWithinTheAncestorLimit()
	{
		// width flag: the width is capped to 100, the height follows it (x2)
		View byWidth = measure("width", "width");
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(200, byWidth.getMeasuredHeight());

		// height flag: the height is capped to 100, the width follows it (/2)
		View byHeight = measure("height", "height");
		assertEquals(50, byHeight.getMeasuredWidth());
		assertEquals(300, byHeight.getMeasuredHeight());
	}
}
