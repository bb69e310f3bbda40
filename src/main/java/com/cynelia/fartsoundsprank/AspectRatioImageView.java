package com.cynelia.fartsoundsprank;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that resizes itself to its drawable's aspect ratio along the axes chosen by the
 * flags, optionally capped by a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final int targetViewId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 holds the axis flags: 1 adjusts the width, 2 adjusts the height.
		adjustWidth = ((a.getInt(0, 0) & 1) == 1);
		adjustHeight = ((a.getInt(0, 0) & 2) == 2);
		// -1 means no ancestor limit is applied.
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Grab the measure information supplied by the parent layout.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// The overall padding for this view. Will be used to reduce the
		// available space remaining for this view's parts once the drawable
		// size has been determined.
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Adjust `measuredWidth` & `measuredHeight` such that
		// they don't intersect with this padding.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Shrink the space for drawing a drawable to that of an ancestor
		// view, if so requested, and that ancestor view can be found.
		// Limits that are not positive are ignored.
		if (targetViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			View targetView;
			ViewParent ancestorView = getParent();
			// Walks up the parents until the id matches or the chain ends at a parent that is not
			// a view (the window's root); only the nearest match is used.
			while (ancestorView instanceof View) {
				targetView = (View) ancestorView;
				if (targetView.getId() == targetViewId) {
					double targetSpaceWidth, targetSpaceHeight;
					ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
					// Without layout params the available space is left as it is.
					if (layoutParams != null) {
						// An explicit layout size wins over the measured one. For example, width
						// 400, ratio 0.5 and padding 20 leave 180.
						targetSpaceWidth = (layoutParams.width > 0 ? layoutParams.width : targetView.getMeasuredWidth());
						targetSpaceWidth *= widthRatio;
						targetSpaceWidth -= paddingWidth;
						targetSpaceHeight = (layoutParams.height > 0 ? layoutParams.height : targetView.getMeasuredHeight());
						targetSpaceHeight *= heightRatio;
						targetSpaceHeight -= paddingHeight;
						if (targetSpaceWidth > 0 && measuredWidth > targetSpaceWidth) {
							measuredWidth = targetSpaceWidth;
						}
						if (targetSpaceHeight > 0 && measuredHeight > targetSpaceHeight) {
							measuredHeight = targetSpaceHeight;
						}
					}
					break;
				}
				ancestorView = targetView.getParent();
			}
		}

		// Ask for the dimensions of the drawable, if any.
		{
			Drawable d = getDrawable();
			if (d != null) {

				if (adjustWidth && adjustHeight) {
					double scale = 1.0;
					double intrinsicWidth = d.getIntrinsicWidth();
					double intrinsicHeight = d.getIntrinsicHeight();

					// Both intrinsic sizes must be positive, otherwise the default measure is
					// used. For example, 300 by 200 of space and a 100 by 50 drawable give a scale
					// of min(3, 4) = 3, so 300 by 150.
					if (intrinsicWidth > 0 && intrinsicHeight > 0) {
						// The available space may be negative, so use the absolute value.
						scale = Math.min(
								Math.abs(((double) measuredWidth) / intrinsicWidth), 
								Math.abs(((double) measuredHeight) / intrinsicHeight));

						// Set the view to the dimensions of the drawable.
						intrinsicWidth *= scale;
						intrinsicHeight *= scale;
						measuredWidth = (int) (intrinsicWidth + 0.5f); 
						measuredHeight = (int) (intrinsicHeight + 0.5f);

						// Restore the original padding by adding it back in to the `measured` values.
						measuredWidth += paddingWidth;
						measuredHeight += paddingHeight;

						// EXACTLY specs make the parent class take the computed size, padding
						// included.
						super.onMeasure(MeasureSpec.makeMeasureSpec((int) measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) measuredHeight, MeasureSpec.EXACTLY));
						return;
					}
					
				} else if (adjustWidth) {
					double intrinsicWidth = d.getIntrinsicWidth();
					double intrinsicHeight = d.getIntrinsicHeight();

					// For example, a width of 300 and a 100 by 50 drawable give a height of 150
					// before padding.
					if (intrinsicWidth > 0) {
						// Default: scale image to fit width
						measuredHeight = (int) (0.5 + measuredWidth * intrinsicHeight / intrinsicWidth);
						measuredHeight += paddingHeight;

						// The parent's width spec is passed on unchanged; only the height is
						// forced.
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) measuredHeight, MeasureSpec.EXACTLY));
						return;
					}
					
				} else if (adjustHeight) {
					double intrinsicWidth = d.getIntrinsicWidth();
					double intrinsicHeight = d.getIntrinsicHeight();

					// For example, a height of 150 and a 100 by 50 drawable give a width of 300
					// before padding.
					if (intrinsicHeight > 0) {
						// Default: scale image to fit height
						measuredWidth = (int) (0.5 + measuredHeight * intrinsicWidth / intrinsicHeight);
						measuredWidth += paddingWidth;

						// The parent's height spec is passed on unchanged; only the width is
						// forced.
						super.onMeasure(MeasureSpec.makeMeasureSpec((int) measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
						return;
					}
					
				} else {
					// With neither flag set, the drawable's ratio is not applied at all.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec); // Default for if a drawable could not be obtained, or could not be used.
	}

}
