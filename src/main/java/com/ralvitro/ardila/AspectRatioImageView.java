/*
 * Measures an ImageView so its drawable keeps its proportions along the axes chosen by a bit-flag
 * attribute. The constructor reads the flags, ratios and reference id once. onMeasure first works
 * out the content area the parent allows, optionally shrinks it to a fraction of a chosen
 * ancestor's size, and then passes EXACTLY specs built from the drawable's intrinsic size to
 * ImageView. When there is no drawable or no usable intrinsic size, it falls back to ImageView's
 * own measuring.
 */
package com.ralvitro.ardila;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Fractions of the reference ancestor's size, defaulting to 1; they only take effect when
     * referenceViewId is set and at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int referenceViewId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	// Every attribute must be read before recycle() below, because the TypedArray cannot be
    	// used after it.
    	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1 of the first attribute: adjust width, bit 2: adjust height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        // The same value is read twice, so adjust=3 sets both flags and adjust=0 sets neither.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int hPadding = getPaddingLeft() + getPaddingRight();
    	final int vPadding = getPaddingTop() + getPaddingBottom();
    	
    	// Content area left after padding, kept as a double so the ratio arithmetic below is not
    	// truncated before the final rounding.
    	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
    	
    	// limit the size by a fraction of the referenced ancestor's size
    	if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
    		ViewParent parent = this.getParent();
    		// Climbs the parent chain and stops at the first ancestor with the matching id, or at
    		// the root, whose parent is not a View; with no match the limits stay as they are.
    		while (parent != null && parent instanceof View) {
    			View view = (View) parent;
    			if (view.getId() == referenceViewId) {
    				final ViewGroup.LayoutParams lp = view.getLayoutParams();
    				if (lp != null) {
    					// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
    					// are negative, so the ancestor's last measured size is used instead.
    					// Example: lp.width 400, widthRatio 0.5, hPadding 20 gives 180.
    					final double maxWidthThis = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - hPadding;
    					final double maxHeightThis = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - vPadding;
    					// The cap only tightens: a positive ancestor limit replaces maxWidth or
    					// maxHeight only when it is smaller.
    					if (maxWidthThis > 0 && maxWidth > maxWidthThis)
    						maxWidth = maxWidthThis;
    					if (maxHeightThis > 0 && maxHeight > maxHeightThis)
    						maxHeight = maxHeightThis;
    				}
    				// Only the nearest matching ancestor is used.
    				break;
    			}
    			parent = parent.getParent();
    		}
    	}
    	
    	double drawableW, drawableH;
    	final Drawable d = getDrawable();
    	if (d != null) {
    		if (adjustWidth && adjustHeight) {
    			drawableW = d.getIntrinsicWidth();
    			drawableH = d.getIntrinsicHeight();
    			if (drawableW > 0 && drawableH > 0) {
    				// The smaller scale makes both sides fit. Example: max 300x300 and drawable
    				// 200x100 give r = min(1.5, 3) = 1.5, so the content is 300x150 plus padding,
    				// with +0.5 rounding to the nearest pixel.
    				final double r = Math.min(Math.abs(maxWidth / drawableW), Math.abs(maxHeight / drawableH));
    				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableW * r + 0.5) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (drawableH * r + 0.5) + vPadding, MeasureSpec.EXACTLY));
    			} else {
    				// Drawables with no intrinsic size report -1 or 0, and cannot be scaled.
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		} else if (adjustWidth) {
    			drawableW = d.getIntrinsicWidth();
    			if (drawableW > 0) {
        			// Width keeps the incoming spec, capped to maxWidth, and height is derived.
        			// Example: maxWidth 300, drawable 200x100 gives height 150 plus padding.
        			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxWidth + 0.5) + hPadding, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * d.getIntrinsicHeight() / drawableW) + vPadding, MeasureSpec.EXACTLY));
    			} else {
    				// No positive intrinsic width to scale from.
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		} else if (adjustHeight) {
    			drawableH = d.getIntrinsicHeight();
    			// Example: maxHeight 200 and a 200x100 drawable give a width of 400 plus padding.
    			if (drawableH > 0) {
    				// Height keeps the incoming spec, capped to maxHeight, and width is derived from
    				// the drawable's width-to-height ratio.
    				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / drawableH) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (maxHeight + 0.5) + vPadding, MeasureSpec.getMode(heightMeasureSpec)));
    			} else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
    		} else {
    			// Neither adjust bit is set, so this is plain ImageView measuring.
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	} else {
    		// With no drawable there are no proportions to keep.
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
