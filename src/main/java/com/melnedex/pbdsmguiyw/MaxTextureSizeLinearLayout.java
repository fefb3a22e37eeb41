/*
 * Records the largest bitmap width and height a hardware-accelerated canvas accepts into
 * TextureLimits, taken during this layout's first draw, after which the layout stops drawing
 * itself.
 */
package com.melnedex.pbdsmguiyw;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw unless told otherwise, so without this the limits would never
        // be recorded.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // record the maximum bitmap size of a hardware accelerated canvas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // This runs even after a software-canvas draw, so TextureLimits then keeps its previous
        // values.
        setWillNotDraw(true); // only checked on the first draw
    }
}
