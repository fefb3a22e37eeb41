/*
 * Checks two app parts under Robolectric. AspectRatioImageView must size itself from its
 * drawable's proportions according to its fitTo attribute. Glide's manifest parser must return
 * GlideConfiguration as the first module.
 */
package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

	/**
	 * Every view gets a 100x50 bitmap, so each expected size keeps a 2:1 width-to-height ratio.
	 */
	private AspectRatioImageView imageView(String fitTo) {
		AspectRatioImageView view = new AspectRatioImageView(AppHost.app(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, fitTo).build());
		view.setImageDrawable(new BitmapDrawable(AppHost.app().getResources(),
				Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void aspectRatioImageViewFollowsItsDrawable() {
		AspectRatioImageView width = imageView("width");
		// fitTo "width" keeps the exact 300 width and derives the height as 300 × 50 / 100 = 150,
		// which is within the 1000 at-most limit.
		width.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView both = imageView("width|height");
		// With both sides exact at 300x100, the view still keeps the ratio: the 100 height gives
		// 100 × 2 = 200 wide, narrower than the 300 offered.
		both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void glideFindsTheAppsModuleInTheManifest() {
		assertTrue(new ManifestParser(AppHost.app()).parse().get(0) instanceof GlideConfiguration);
	}
}
