package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This custom image view maintains the aspect ratio of the image it contains.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both match flags set scales the image to fit both limits; one flag sizes the other side from
     * the image ratio; neither measures normally.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(
        final Context context,
        final AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(
        final Context context,
        final AttributeSet attributeSet,
        final int defStyle)
    {
        super(context, attributeSet, defStyle);

        TypedArray array = context.obtainStyledAttributes(
            attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);

        // The match flags: bit 1 for width, bit 2 for height
        matchWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight =
            (array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // NO_ID means no ancestor id was given. The ancestor search runs only with an id and at
        // least one ratio other than the default 1.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        // Both ratios default to 1.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        array.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Space left for the image once padding is removed. This goes negative when padding
        // exceeds the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If parent view has been specified, use its widths and heights as maximums
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();

            // Walks up until a parent that is not a View, such as the view root. If no ancestor
            // has the id, the spec limits stay as they are.
            while (parent instanceof View) {
                View parentView = (View) parent;

                // If the parent view found, see if it is the one with the specified id
                if (parentView != null && parentView.getId() == parentViewId) {
                    // If the parent view is the one we want, check its layout parameters
                    // If the width or height of the view is a fixed value, use it as max;
                    // if it is "match parent" or "fill parent" we assume it is the same
                    // as the current measured width of the view
                    ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

                    if (parentLayoutParams != null) {
                        // A positive layout size is a fixed dimension. match_parent and
                        // wrap_content are negative, so the ancestor's last measured size is used,
                        // which is 0 before its first measure.
                        double parentWidth = parentLayoutParams.width > 0 ?
                            parentLayoutParams.width : parentView.getMeasuredWidth();
                        double parentHeight = parentLayoutParams.height > 0 ?
                            parentLayoutParams.height : parentView.getMeasuredHeight();

                        // Example: a 1000 px ancestor, width ratio 0.5 and 20 px of padding give a
                        // 480 px limit.
                        parentWidth *= widthRatio;
                        parentHeight *= heightRatio;

                        parentWidth -= paddingWidth;
                        parentHeight -= paddingHeight;

                        // The ancestor can only tighten the limit, never widen it. A result of 0
                        // or less is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }

                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }

                    // Only the nearest ancestor with the id counts.
                    break;
                }

                parent = parent.getParent();
            }
        }

        double widthScale;
        double heightScale;

        double scaledDrawableWidth;
        double scaledDrawableHeight;

        int viewWidth;
        int viewHeight;

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (matchWidth && matchHeight) {
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();

                // A drawable with no intrinsic size falls back to normal measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    widthScale = maxWidth / drawableWidth;
                    heightScale = maxHeight / drawableHeight;
                    // abs keeps the scale positive when padding has made a limit negative.
                    widthScale = Math.abs(widthScale);
                    heightScale = Math.abs(heightScale);
                    // The smaller scale fits the whole image inside both limits. Example: a
                    // 200x100 image in 400x400 gives scales 2 and 4, so the content is 400x200.
                    double minRatio = Math.min(widthScale, heightScale);

                    scaledDrawableWidth = drawableWidth * minRatio;
                    scaledDrawableHeight = drawableHeight * minRatio;

                    // Adding 0.5 before truncation rounds to the nearest pixel; padding is added
                    // back afterwards.
                    viewWidth = (int) (scaledDrawableWidth + 0.5) + paddingWidth;
                    viewHeight = (int) (scaledDrawableHeight + 0.5) + paddingHeight;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
                int drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    // Width keeps the parent's spec and height follows the image ratio. Example: a
                    // 300 px max width and a 600x400 image give 200 px plus vertical padding.
                    viewHeight =
                        (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / drawableWidth) + paddingHeight;

                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                int drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Height keeps the parent's spec and width follows the image ratio, mirroring
                    // the width case.
                    viewWidth =
                        (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / drawableHeight) + paddingWidth;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
