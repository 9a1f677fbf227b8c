/*
 * Measures an AspectRatioImageView built from attributes set in code and checks the height it
 * derives from a fixed width. Both tests use a 200 × 100 drawable, a width spec of exactly 300 and
 * an unspecified height.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view showing a 200 x 100 drawable. */
    private static AspectRatioImageView view(Context context, AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The ratio is 100 / 200 = 0.5, so a width of 300 gives a height of 150.
     */
    @Test
    public void widthModeDerivesTheHeightFromTheDrawablesAspectRatio() {
        AspectRatioImageView view = view(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimension, "width").build());

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /**
     * parentViewId names an id that none of the view's ancestors has; heightRatio 0.5 on a width
     * of 300 must still give 150, so the missing ancestor sets no limit.
     */
    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheSizeUncapped() {
        // setup() runs the activity up to resumed, so the view has real ancestors once it is set
        // as the content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, "width").addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        // Its ancestors end in the window's root, which is no View.
        activity.setContentView(view);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        assertEquals(150, view.getMeasuredHeight());
    }
}
