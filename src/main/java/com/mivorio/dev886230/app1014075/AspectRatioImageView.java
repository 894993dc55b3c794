package com.mivorio.dev886230.app1014075;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Resizes its drawable to fit the available space while keeping the drawable's own aspect ratio,
 * optionally capped by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit field: bit 1 lets the width follow the drawable, bit 2 the
        // height, and both together scale it to fit.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no reference ancestor, and the ancestor search in onMeasure is
        // skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // The space left for the drawable once padding is removed; it is capped below and then
        // used as the limit when scaling. An unspecified size, as a scrolling container gives,
        // sets no limit.
        double widthMax = widthMode == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - hPadding;
        double heightMax = heightMode == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - vPadding;

        // With both ratios at 1.0 the ancestor's size could never be smaller than a limit the
        // parent sets, so the walk up the tree is skipped; an unspecified size stays unlimited.
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            while (parent != null) {
                // Assumes every ViewParent up to the reference view is a View, which holds for
                // parents inside the view hierarchy.
                View view = (View) parent;
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        // A fixed layout size is used first, because the ancestor may not have
                        // been measured yet on this pass; otherwise its last measured size is
                        // used.
                        double w = params.width > 0 ? params.width : view.getMeasuredWidth();
                        double h = params.height > 0 ? params.height : view.getMeasuredHeight();
                        // Worked example: a 400 px ancestor with widthRatio 0.5 and 20 px of
                        // horizontal padding limits widthMax to 180.
                        w *= widthRatio;
                        h *= heightRatio;
                        w -= hPadding;
                        h -= vPadding;
                        // The cap only ever makes the limit smaller; a zero or negative result
                        // leaves the parent's limit as it is.
                        if (w > 0 && widthMax > w) {
                            widthMax = w;
                        }
                        if (h > 0 && heightMax > h) {
                            heightMax = h;
                        }
                    }
                    // Only the nearest ancestor with the matching id counts.
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // With no limit either way the original specs are kept.
                if (w > 0 && h > 0 && Math.min(widthMax, heightMax) < Double.POSITIVE_INFINITY) {
                    // Worked example: limits of 300x300 for a 600x400 drawable give the rates 0.5
                    // and 0.75, so the rate is 0.5 and the view is 300x200 plus padding.
                    double widthRate = Math.abs(widthMax / w);
                    double heightRate = Math.abs(heightMax / h);
                    double rate = Math.min(widthRate, heightRate);
                    // Adding 0.5 before the int cast rounds to the nearest pixel; the padding is
                    // added back so the measure spec covers the whole view.
                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (rate * w + 0.5) + hPadding, View.MeasureSpec.EXACTLY);
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (rate * h + 0.5) + vPadding, View.MeasureSpec.EXACTLY);
                }
            }
            else if (adjustWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Here the width stays as the parent gave it and the height is derived from it;
                // drawables with no intrinsic size, or an unlimited width, keep the original spec.
                if (w > 0 && widthMax < Double.POSITIVE_INFINITY) {
                    double noMoreThanHeight = widthMax * h / w + 0.5;
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) noMoreThanHeight + vPadding, View.MeasureSpec.EXACTLY);
                }
            }
            else if (adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Here the height stays as the parent gave it and the width is derived from it,
                // unless the height is unlimited.
                if (h > 0 && heightMax < Double.POSITIVE_INFINITY) {
                    double noMoreThanWidth = heightMax * w / h + 0.5;
                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) noMoreThanWidth + hPadding, View.MeasureSpec.EXACTLY);
                }
            }
        }

        // The original specs go through unchanged when there is no drawable or no adjust flag is
        // set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
