/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions, with styled attributes
 * choosing whether the width, the height, or both drive the size. The constructor reads those
 * attributes once into final fields. onMeasure takes the measure-spec sizes minus padding as
 * limits and may tighten them against a chosen ancestor's size scaled by the ratios. It then hands
 * ImageView EXACTLY specs for the derived dimensions. Cases it cannot compute, such as no drawable
 * or a non-positive intrinsic size, fall back to the incoming specs.
 */
package com.garvevik.war;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightDriven;
    private final boolean widthDriven;
    
    /**
     * -1 marks that no ancestor id was given, and onMeasure then skips the ancestor lookup.
     */
    private final int parentId;
    /**
     * This is the fraction of the ancestor's width allowed for this view. With both ratios at
     * their default of 1, the ancestor lookup is skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context,
            AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = 
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The flags attribute is a bit set. 0x1 makes width drive and 0x2 makes height drive. With
        // both set, the image is scaled to fit inside the available box.
        this.widthDriven =
            (array.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x1) == 0x1;
        this.heightDriven =
            (array.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x2) == 0x2;
        this.parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The size part of each spec is used whatever its mode, and padding is taken off so the
        // limits describe the content box only.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        /*
         * If we have a parentId and at least one non-default ratio,
         * we'll look for the parent and limit the max heights and
         * widths of this view.
         */
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent ancestor = this.getParent();
            // Walks up the ancestors until the id matches. If none matches, the walk ends at the
            // top parent, which is not a View, and the limits stay at the measure spec sizes.
            while (ancestor instanceof View) {
                if (((View)ancestor).getId() == parentId) {
                    break;
                }
                ancestor = ancestor.getParent();
            }
            ViewGroup.LayoutParams p = 
                !(ancestor instanceof View) ? null : ((View)ancestor).getLayoutParams();
            if (p != null) {
                // A positive layout width is an explicit pixel size. MATCH_PARENT and WRAP_CONTENT
                // are negative constants, so those cases use the ancestor's last measured width.
                // Example: ancestor width 400, widthRatio 0.5 and padding 20 give mw = 180.
                double mw = (p.width > 0) ? p.width : ((View)ancestor).getMeasuredWidth();
                mw = mw * widthRatio - paddingWidth;
                double mh = (p.height > 0) ? p.height : ((View)ancestor).getMeasuredHeight();
                mh = mh * heightRatio - paddingHeight;
                // The ancestor limit can only shrink the spec limit, and it is ignored when it
                // comes out zero or negative.
                if (mw > 0 && maxWidth > mw) {
                    maxWidth = mw;
                }
                if (mh > 0 && maxHeight > mh) {
                    maxHeight = mh;
                }
            }
        }
        
        Drawable d = getDrawable();
        if (d != null) {
            if (widthDriven && heightDriven) {
                final double iw = d.getIntrinsicWidth();
                final double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    final double wr = Math.abs(maxWidth / iw);
                    final double hr = Math.abs(maxHeight / ih);
                    // Example: limits of 300x200 and a 600x300 drawable give wr 0.5 and hr about
                    // 0.667. The smaller, 0.5, yields a 300x150 content box before padding is
                    // added back.
                    final double ratio = Math.min(wr, hr);
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    final int width = (int) ((iw * ratio) + 0.5) + paddingWidth;
                    final int height = (int) ((ih * ratio) + 0.5) + paddingHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthDriven) {
                final double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    final double ih = d.getIntrinsicHeight();
                    // The width keeps the incoming spec and only the height is fixed. A 300 limit
                    // and a 600x400 drawable give 300*400/600 = 200, plus vertical padding.
                    final int height = (int) ((maxWidth * ih / iw) + 0.5) + paddingHeight;
                    super.onMeasure(
                            widthMeasureSpec, 
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightDriven) {
                final double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    final double iw = d.getIntrinsicWidth();
                    // A 200 limit and a 400x600 drawable give 200*400/600 = 133.33, rounded to
                    // 133, plus horizontal padding.
                    final int width = (int) ((maxHeight * iw / ih) + 0.5) + paddingWidth;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With neither flag set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);                
            }
        }
        else {
            // No drawable, so fall back to the default measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
    }

}
