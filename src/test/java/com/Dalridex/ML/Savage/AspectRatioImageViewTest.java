/*
 * Measures AspectRatioImageView holding a 200 x 100 drawable under AT_MOST limits. It checks that
 * the view keeps the drawable's 2:1 shape along the sides aspectFit names. It also checks that an
 * ancestor carrying the ratioParent id shrinks the limits by widthRatio and heightRatio.
 */
package com.Dalridex.ML.Savage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * One activity supplies the context for every view built here.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String fit, String widthRatio, String heightRatio)
	{
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFit, fit)
				.addAttribute(R.attr.ratioParent, "@+id/audio_root");
		// Ratios are given only in the capping test, so the other views carry none.
		if (widthRatio != null)
			builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void fitsTheDrawableRatioByTheChosenSides()
	{
		AspectRatioImageView both = view("width|height", null, null);
		// Both sides fitted: 300 wide gives 150 high, inside the 300 height limit.
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		AspectRatioImageView width = view("width", null, null);
		// Only the width fitted: 120 wide gives 60 high.
		measure(width, 120, 300);
		assertEquals(60, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null, null);
		// Only the height fitted: 80 high gives 160 wide.
		measure(height, 300, 80);
		assertEquals(160, height.getMeasuredWidth());
	}

	@Test
	public void anAncestorWithTheIdCapsTheSizeByTheRatios()
	{
		AspectRatioImageView view = view("width|height", "0.5", "0.5");
		FrameLayout cap = new FrameLayout(activity);
		cap.setId(R.id.audio_root);
		cap.setLayoutParams(new ViewGroup.LayoutParams(400, 100));
		FrameLayout inner = new FrameLayout(activity);
		cap.addView(inner);
		// The view sits two levels below the cap, so the walk has to pass the inner frame to find
		// the id.
		inner.addView(view);
		measure(view, 300, 300);
		// limits become 200 x 50, so the 2:1 drawable fits at 100 x 50
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());

		// With no ancestor carrying the id, the walk ends at the window and the limits stay
		AspectRatioImageView alone = view("width|height", "0.5", "0.5");
		activity.setContentView(alone);
		measure(alone, 300, 300);
		assertEquals(300, alone.getMeasuredWidth());
	}
}
