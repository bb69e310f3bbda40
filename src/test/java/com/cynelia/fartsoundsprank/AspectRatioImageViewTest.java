/*
 * Checks how AspectRatioImageView sizes itself from its adjust, limitTo and widthRatio attributes
 * under Robolectric. Each case gives the view a 100 by 50 drawable, so a 2:1 ratio, measures it
 * with exact width and height specs and asserts the measured size. The second test also puts the
 * view under an ancestor whose size caps the space the view may use.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds the view with only the adjust flag set, so no ancestor limit or width ratio applies.
	 */
	private AspectRatioImageView measure(String adjust, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		return measure(new AspectRatioImageView(activity, attrs), width, height);
	}

	private static AspectRatioImageView measure(AspectRatioImageView view, int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		// Both specs are EXACTLY, so a measured size that differs from the spec can only come from
		// the view's own measuring.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void eachAxisFlagScalesToTheDrawableRatio() {
		// At 300 wide the 2:1 drawable needs 300 / 2 = 150 high; the offered 1000 height is not
		// used.
		AspectRatioImageView width = measure("width", 300, 1000);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// Here the height is kept and the width follows it: 150 * 2 = 300.
		AspectRatioImageView height = measure("height", 1000, 150);
		assertEquals(300, height.getMeasuredWidth());
		assertEquals(150, height.getMeasuredHeight());

		// With both flags the 300 by 200 box fits 300 by 150, so the width is kept and the height
		// shrinks.
		AspectRatioImageView both = measure("width|height", 300, 200);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void anAncestorCapsTheSpaceByItsRatio() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		// The ancestor is 400 wide; with widthRatio 0.5 the view may take 200 of it, and the 2:1
		// drawable then gives 100 high, although the spec offers 1000 by 1000.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.limitTo, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ancestor.addView(view);
		measure(view, 1000, 1000);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// In a window with no view of that id, the walk ends at the root and the space stays.
		AspectRatioImageView unmatched = new AspectRatioImageView(activity, attrs);
		activity.setContentView(unmatched);
		measure(unmatched, 300, 200);
		assertEquals(300, unmatched.getMeasuredWidth());
		assertEquals(150, unmatched.getMeasuredHeight());
	}
}
