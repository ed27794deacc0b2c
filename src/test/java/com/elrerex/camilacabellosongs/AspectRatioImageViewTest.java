/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic shape, the measure
 * specs it is handed, and an ancestor found by the id in its ancestor attribute. Each case builds
 * a fresh view through view(), measures it, and compares the result with a size traced from the
 * drawable's proportions or the ancestor's size.
 */
package com.elrerex.camilacabellosongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds the view from attributes alone; the drawable's intrinsic width and height give the
	 * proportions the view keeps, so 200 by 100 means twice as wide as tall.
	 */
	private AspectRatioImageView view(String aspect, String widthRatio, int width, int height) {
		final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspect, aspect)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.ancestor, "@android:id/content")
				.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * AT_MOST lets the view choose any size up to the given bounds in each direction.
	 */
	private static void measure(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void measuresFromTheDrawableAndTheAncestorCap() {
		final AspectRatioImageView fit = view("heightFromWidth|widthFromHeight", "1.0", 200, 100);
		// Within 300 by 300 the 2:1 drawable takes the full width, and its height follows as 300 /
		// 2 = 150.
		measure(fit, 300, 300);
		assertEquals(300, fit.getMeasuredWidth());
		assertEquals(150, fit.getMeasuredHeight());

		final AspectRatioImageView tall = view("heightFromWidth", "1.0", 400, 200);
		// An exact width of 300 with no bound on height gives a height of 300 * 200 / 400 = 150.
		tall.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, tall.getMeasuredWidth());
		assertEquals(150, tall.getMeasuredHeight());

		final FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		final AspectRatioImageView capped = view("heightFromWidth|widthFromHeight", "0.5", 200, 100);
		capped.setPadding(10, 0, 10, 0);
		ancestor.addView(capped);
		measure(capped, 300, 300);
		// The ancestor is 400 wide and widthRatio is 0.5, so the view is expected at 200 wide,
		// which leaves 180 for content once the 10 + 10 padding is taken off.
		assertEquals(180, capped.getMeasuredWidth() - 20);

		// Under the window's root no ancestor holds the id, so the spec sizes stand.
		final AspectRatioImageView rootless = view("heightFromWidth|widthFromHeight", "0.5", 200, 100);
		((ViewGroup) activity.getWindow().getDecorView()).addView(rootless);
		measure(rootless, 300, 300);
		assertEquals(300, rootless.getMeasuredWidth());

		// In a vertical scroll the height is unspecified, and the width decides.
		final AspectRatioImageView scrolled = view("heightFromWidth|widthFromHeight", "1.0", 200, 100);
		scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(150, scrolled.getMeasuredHeight());
	}
}
