/*
 * Checks how AspectRatioImageView sizes itself from its drawable's proportions under the
 * aspectMatch attribute. Each test goes through measure. It builds a fresh view inside a
 * Robolectric activity, gives it a bitmap of the stated pixel size and runs one measure pass with
 * the given specs. The test then reads back the measured width and height.
 */
package com.soldeno.sabyan.gambus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Returns the view after a single measure call, so only getMeasuredWidth and getMeasuredHeight
     * are meaningful; no layout or draw pass has run.
     */
    private AspectRatioImageView measure(String match, int imageWidth, int imageHeight, int widthSpec, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build());
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888));
        // Ties the drawable's scaling to the activity's display metrics, the same metrics the view
        // is measured under, so its intrinsic size follows the bitmap's pixel size.
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics());
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void matchingWidthTakesTheHeightOfTheImageRatio() {
        AspectRatioImageView view = measure("width", 600, 400,
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        // 600 by 400 is a 3:2 ratio, so an exact width of 300 gives a height of 300 * 400 / 600 =
        // 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void matchingBothFitsTheWholeImageInsideBothLimits() {
        AspectRatioImageView view = measure("width|height", 200, 100,
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // The 2:1 image grows until one limit is met. Width 400 gives height 200, which fits
        // inside 400, while height 400 would need width 800, which does not.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
