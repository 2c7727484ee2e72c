/*
 * Sizes an image view so its drawable keeps its own proportions within the space the layout
 * offers. The constructor reads, once, which sides to fit, an optional ancestor ID and two ratios
 * of that ancestor's size. onMeasure starts from the offered size less padding and may shrink that
 * bound to the ancestor's size times the ratios. It then scales the drawable's intrinsic size to
 * the bound and passes fixed sizes to the superclass. The scale is not capped at 1, so a small
 * image is enlarged.
 */
package com.zalriBex.remixenak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class shrinks an image as needed to fit the View in which it is contained, while attempting
 * to maintain the image's original aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(Context context, AttributeSet attrSet) {
        this(context, attrSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrSet, R.styleable.AspectRatioImageView, defStyle, 0);

        int flags = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Bit 0 selects fitting the width and bit 1 the height, so a value of 3 sets both.
        fitWidth = (flags & 0x01) == 0x01;
        fitHeight = (flags & 0x02) == 0x02;

        // A value of -1 means no ancestor is named, which skips the search in onMeasure.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // The defaults of 1 make the ancestor search pointless, so onMeasure skips it when both
        // ratios are exactly 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The spec's mode is ignored, so its size is used as the bound whatever the mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Determine max allowed width and height
            ViewParent p = getParent();
            // The walk stops at the first parent that is not a View, so an ID not found leaves the
            // bound unchanged.
            while (p != null && p instanceof View) {
                View parent = (View) p;
                int id = parent.getId();
                if (id == parentId) {
                    // Found parent ID in hierarchy; calculate new max size
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double parentWidth;
                        double parentHeight;
                        double maxAllowableHeight;
                        // A fixed layout width is positive, while MATCH_PARENT and WRAP_CONTENT
                        // are negative and fall back to the ancestor's last measured width. For
                        // example, a 400 px ancestor with a width ratio of 0.5 and 20 px of
                        // padding gives 180.
                        if (params.width > 0) {
                            parentWidth = params.width;
                        } else {
                            parentWidth = parent.getMeasuredWidth();
                        }
                        double maxAllowableWidth = parentWidth * widthRatio;
                        maxAllowableWidth -= horizPadding;

                        if (params.height > 0) {
                            parentHeight = params.height;
                            maxAllowableHeight = parentHeight * heightRatio;
                            maxAllowableHeight -= verticalPadding;
                        } else {
                            parentHeight = parent.getMeasuredHeight();
                            maxAllowableHeight = parentHeight * heightRatio;
                            maxAllowableHeight -= verticalPadding;
                        }
                        // A bound is only lowered, and a zero or negative result, as from an
                        // ancestor not yet measured, is ignored.
                        if (maxAllowableWidth > 0 && maxWidth > maxAllowableWidth) maxWidth = maxAllowableWidth;
                        if (maxAllowableHeight > 0 && maxHeight > maxAllowableHeight) maxHeight = maxAllowableHeight;
                    }
                    // Only the nearest ancestor with the ID counts, even when it has no layout
                    // params.
                    break;
                } else {
                    p = parent.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // fit to both width and height
                // get image width and height; fall back to default measuring unless both are positive
                double imageWidth = d.getIntrinsicWidth();
                double imageHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as a plain color, report -1, and scaling
                // by them would be meaningless.
                if (imageWidth <= 0 || imageHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // For a 200x100 image and a 300x300 bound, nw is 1.5 and nh is 3. The smaller
                // factor, 1.5, gives 300x150, so the image fits both sides.
                double nw = maxWidth / imageWidth;
                double nh = maxHeight / imageHeight;

                // The absolute value keeps the scale non-negative when padding exceeds the offered
                // size.
                double ratio = Math.min(Math.abs(nw), Math.abs(nh));

                // add half a pixel for rounding
                double w = (imageWidth * ratio) + 0.5;
                double h = (imageHeight * ratio) + 0.5;

                // EXACTLY makes the superclass take these sizes, with the padding added back.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) w + horizPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) h + verticalPadding, MeasureSpec.EXACTLY);

            } else if (fitWidth) {
                int w = d.getIntrinsicWidth();
                if (w <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Only the height is forced, and the width spec stays as offered. For a 200x100
                // image and a 300 px bound, the height is 150.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicHeight() * maxWidth / w + 0.5) + verticalPadding, MeasureSpec.EXACTLY);

            } else if (fitHeight) {

                int h = d.getIntrinsicHeight();
                if (h <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * maxHeight / h + 0.5) + horizPadding, MeasureSpec.EXACTLY);

            }
            // With neither flag set, both specs reach the superclass unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
