package com.zalriBex.remixenak;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AttributeSetBuilder fit(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, flags);
    }

    /** @return The view with the attributes, showing an image of the size. */
    private static AspectRatioImageView view(AttributeSetBuilder attributes, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(width);
        image.setIntrinsicHeight(height);
        view.setImageDrawable(image);
        return view;
    }

    /** @return The measured "width x height" within the room given. */
    private static String measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitFlagsScaleImageKeepingRatio() {
        // Both: the smaller factor, whichever side it comes from
        assertEquals("300x150", measure(view(fit("width|height"), 200, 100), 300, 300));
        assertEquals("240x120", measure(view(fit("width|height"), 200, 100), 300, 120));
        // Width only: the width is the room's, the height follows it
        assertEquals("300x150", measure(view(fit("width"), 200, 100), 300, 300));
    }

    @Test
    public void ancestorWithParentIdLimitsWidth() {
        AspectRatioImageView view = view(fit("width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"), 200, 100);
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);

        // 400 * 0.5 - 20 padding leaves 180 for the image, 180x90 plus the padding
        assertEquals("200x110", measure(view, 300, 300));
    }
}
