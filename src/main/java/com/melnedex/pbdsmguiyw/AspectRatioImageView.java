package com.melnedex.pbdsmguiyw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A view which resizes itself to the aspect ratio of its drawable (if any).
 * <p>
 * If only matchWidth is set, the view's height is derived from the
 * available width and the drawable's aspect ratio.
 * <p>
 * If only matchHeight is set, the view's width is derived from the
 * available height and the drawable's aspect ratio.
 * <p>
 * If both are set, the drawable is scaled by the smaller of the two
 * scale factors needed to fit the available width and height.
 * <p>
 * If neither is set, the default ImageView sizing is used.
 * <p>
 * The available width and height can be limited to the width and height
 * ratios times the size of an ancestor view with the given id.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context,
			final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context			context,
								final AttributeSet 		attrs,
								final int 				defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray a =
				context.obtainStyledAttributes(attrs,
						R.styleable.AspectRatioImageView,
						defStyle, 0);
		// The first attribute is a bit mask: 0x1 sets matchWidth and 0x2 sets matchHeight, so a
		// value of 3 sets both.
		matchWidth   = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 0x1) == 0x1;
		matchHeight  = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 0x2) == 0x2;
		// -1 means no ancestor limits the size; both ratios default to 1.
		parentId	 = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio	 = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray is recycled once all values are read; it must not be used after this.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(
			final int widthMeasureSpec, final int heightMeasureSpec)
	{
		/*
		 * Available width and height, without paddings. These are
		 * limited by the size of the parentId ancestor (if found)
		 * times widthRatio and heightRatio.
		 */
		final int wpaddings = getPaddingLeft() + getPaddingRight();
		final int hpaddings = getPaddingTop()  + getPaddingBottom();
		double hw = MeasureSpec.getSize(widthMeasureSpec)  - wpaddings;
		double hh = MeasureSpec.getSize(heightMeasureSpec) - hpaddings;
		// Bounds:
		if ((parentId != -1) &&
				((widthRatio != 1) || (heightRatio != 1)))
		{
			View parent = (View)this.getParent();
			while (true)
			{
				if (parent == null) break;
				if (parent.getId() == parentId)
				{
					final ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null)
					{
						double wBound = -1;
						double hBound = -1;
						// A fixed layout size (> 0) wins over the measured size, because
						// MATCH_PARENT and WRAP_CONTENT are negative constants.
						if (lp.width > 0)
							wBound = lp.width * widthRatio - wpaddings;
						else
							wBound = parent.getMeasuredWidth() * widthRatio - wpaddings;
						if (lp.height > 0)
							hBound = lp.height * heightRatio - hpaddings;
						else
							hBound = parent.getMeasuredHeight() * heightRatio - hpaddings;
						// A bound only shrinks the available size, and non-positive bounds are
						// ignored. E.g. a 1000 px wide ancestor, widthRatio 0.5 and 20 px of
						// paddings give wBound = 480, so hw = 700 becomes 480.
						hh = ((hBound > 0) && (hh > hBound)) ? hBound : hh;
						hw = ((wBound > 0) && (hw > wBound)) ? wBound : hw;
					}
					// The search stops at the nearest ancestor with the id, even if it has no
					// layout params.
					break;
				}
				parent = (View)(parent.getParent());
			}
		}
		final Drawable drawable = this.getDrawable();
		if (drawable != null)
		{
			if (matchWidth && matchHeight)
			{
				final double wdint = drawable.getIntrinsicWidth();
				final double hdint = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so plain ImageView sizing is
				// used.
				if ((wdint <= 0) ||	(hdint <= 0))
					// Then requested size is not computable:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					// E.g. 300 x 400 available and a 100 x 200 drawable give scales 3 and 2; the
					// smaller, 2, yields 200 x 400.
					final double leastScale =
							Math.min(Math.abs(hw/wdint),
									 Math.abs(hh/hdint));
					final double hwi = leastScale * wdint;
					final double hhi = leastScale * hdint;
					// Adding 0.5 before the cast rounds to the nearest pixel; paddings are added
					// back because EXACTLY specs include them.
					final int wint = (int)(hwi + 0.5) + wpaddings;
					final int hint = (int)(hhi + 0.5) + hpaddings;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									wint,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									hint,
									MeasureSpec.EXACTLY));
				}
			}
			else if (matchWidth)
			{
				final double wdint = drawable.getIntrinsicWidth();
				if (wdint <= 0)
					// Then requested size is not computable:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					final double hdint = drawable.getIntrinsicHeight();
					// E.g. 300 px available and a 100 x 50 drawable give a height of 150; the
					// width spec passes through unchanged.
					final double hint = (hw * hdint)/wdint;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int)(hint + 0.5) + hpaddings,
									MeasureSpec.EXACTLY));
				}
			}
			else if (matchHeight)
			{
				final double hdint = drawable.getIntrinsicHeight();
				if (hdint <= 0)
					// Then requested size is not computable:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					final double wdint = drawable.getIntrinsicWidth();
					// E.g. 400 px available and a 100 x 200 drawable give a width of 200; the
					// height spec passes through unchanged.
					final double wint = (hh * wdint)/hdint;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(wint + 0.5) + wpaddings,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
}
