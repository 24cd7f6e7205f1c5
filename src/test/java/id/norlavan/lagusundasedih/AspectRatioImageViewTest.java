/*
 * Checks AspectRatioImageView's measured size under each fitSide setting, with and without a cap
 * taken from an ancestor. layOut builds the view from attributes, nests it in a 600x600 frame
 * under an ancestor whose id is android.R.id.content, and measures the ancestor at exactly
 * 1000x800. Each test then only compares two numbers.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The view's example: an AspectRatioImageView with a 200x100 drawable, laid out inside an
 * ancestor of 1000x800 pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Lays the view out in a 600x600 frame inside the ancestor and returns its measured size. */
    private static int[] layOut(String fitSide, String widthRatio, String heightRatio, boolean drawable) {
        // setup takes the activity through its lifecycle, so it can serve as the views' context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (fitSide != null) {
            attributes.addAttribute(R.attr.fitSide, fitSide);
        }
        if (widthRatio != null) {
            // ratioView names the ancestor by id, and the ratios are set only together with it, so
            // a null widthRatio means no cap.
            attributes.addAttribute(R.attr.ratioView, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        if (drawable) {
            ShapeDrawable image = new ShapeDrawable();
            image.setIntrinsicWidth(200);
            image.setIntrinsicHeight(100);
            view.setImageDrawable(image);
        }
        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the ratioView attribute, which is how the view finds this frame when
        // walking up.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(600, 600));
        ancestor.addView(frame, new FrameLayout.LayoutParams(600, 600));
        // Measuring the ancestor reaches the frame and then the view, starting from the view's
        // 600x600 layout params.
        ancestor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static void assertSize(int width, int height, int[] measured) {
        assertEquals("width", width, measured[0]);
        assertEquals("height", height, measured[1]);
    }

    @Test
    public void matchingWidthDerivesTheHeight() {
        // Width 600 with the 2:1 image gives a height of 600 / 2 = 300.
        assertSize(600, 300, layOut("width", null, null, true));
    }

    @Test
    public void matchingHeightDerivesTheWidth() {
        // Height 600 gives a width of 1200, wider than the 600 frame, because nothing limits it.
        assertSize(1200, 600, layOut("height", null, null, true));
        // Capped to a fifth of the ancestor's height (160), the width follows at 320.
        assertSize(320, 600, layOut("height", "1", "0.2", true));
    }

    @Test
    public void matchingBothFitsTheImageInside() {
        // Both sides bound the image: width 600 allows height 300, which fits under 600, so the
        // width decides.
        assertSize(600, 300, layOut("width|height", null, null, true));
    }

    @Test
    public void ancestorCapShrinksTheGivenSize() {
        // Half the ancestor's width is 500, so the image fits 500x250.
        assertSize(500, 250, layOut("width|height", "0.5", "1", true));
        // A cap larger than the given size leaves it alone.
        assertSize(600, 300, layOut("width|height", "1", "1.5", true));
    }

    @Test
    public void ancestorIdMissingFromTheWindowLeavesTheSizeUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // button1 is not in the window, so the walk up never finds an ancestor and the 0.5 ratio
        // is never applied.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitSide, "width").addAttribute(R.attr.ratioView, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "1").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(600, 600));
        // Attaching to the activity puts the frame under the window's root, unlike layOut's
        // detached ancestor.
        activity.setContentView(frame, new ViewGroup.LayoutParams(600, 600));
        // The walk up passes the window's root, whose parent is not a view
        frame.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // Uncapped, width 600 gives height 300, as in the width-only test.
        assertSize(600, 300, new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()});
    }

    @Test
    public void noDrawableMeasuresAsAPlainImageView() {
        // With no drawable there is no ratio, so the view keeps its 600x600 layout params.
        assertSize(600, 600, layOut("width|height", null, null, false));
    }
}
