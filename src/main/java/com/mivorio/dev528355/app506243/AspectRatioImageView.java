/*
 * Measures an ImageView so that its drawable keeps its intrinsic proportions. The constructor
 * reads the attributes once and stores them in fields. onMeasure then takes the space left after
 * padding and may cap it by the size of an ancestor view with a given id, multiplied by per-axis
 * ratios. Depending on the adjust flags, it then forces one or both dimensions to EXACTLY sizes
 * that match the drawable's shape, with the padding added back.
 */
package com.mivorio.dev528355.app506243;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {	
	/**
	 * Multipliers applied to the anchor view's width and height; both default to 1.0, and at that
	 * value the anchor is ignored.
	 */
	private double widthRatio;
	private double heightRatio;
	/**
	 * Id of an ancestor whose size caps this view's available space; View.NO_ID disables the cap.
	 */
	private int anchorViewId; 
	private boolean adjustWidth;
	private boolean adjustHeight;
	
   public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        int adjustFlag = a.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0);
        // Bit 0x01 turns on width adjustment and bit 0x02 turns on height adjustment, so a value
        // of 3 enables both and 0 enables neither.
        adjustWidth = (adjustFlag & 0x01) == 0x01;
        adjustHeight= (adjustFlag & 0x02) == 0x02;
        
        anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, View.NO_ID);
        
        // Both ratios default to 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        // The TypedArray is recycled only after every attribute has been read, because it must not
        // be used after recycle.
        a.recycle(); 
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // These hold the content space, which is the spec size minus padding, as doubles so that
        // the ratio and scale maths below do not truncate.
        double wSpec = MeasureSpec.getSize(widthMeasureSpec);
        double hSpec = MeasureSpec.getSize(heightMeasureSpec);
                
        wSpec -= paddingWidth;
        hSpec -= paddingHeight;
        
        // The anchor lookup runs only when an id is set and at least one ratio differs from 1.0.
        if(anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
	        // determine size based on anchor view
	        View anchorView = null;
	
	        // Only ancestors are searched, from the direct parent upward; a sibling or descendant
	        // with the id is never found, and the spec then stays unchanged.
	        ViewParent p = getParent();
	        // the topmost parent is not a View, so stop there
	        while(p instanceof View) {
	        	View v = (View)p;
	        	if(v.getId() == anchorViewId) {
	        		anchorView = v;
	        		break;
	        	}
	        	
	        	p = v.getParent();
	        }
	        
	        if(anchorView != null) {
	    		ViewGroup.LayoutParams lp = anchorView.getLayoutParams();
	    		
	    		if(lp != null) {
			        // A positive layout width is a fixed size and is used as is; MATCH_PARENT and
			        // WRAP_CONTENT are negative, so the measured width is used instead. Example:
			        // lp.width 400, widthRatio 0.5 and padding 20 give 180.
			        double requiredWidth = lp.width > 0 ? lp.width : anchorView.getMeasuredWidth();
			        requiredWidth *= widthRatio;
			        requiredWidth -= paddingWidth;
			       
			        double requiredHeight = lp.height > 0 ? lp.height : anchorView.getMeasuredHeight();
			        requiredHeight *= heightRatio;       
			        requiredHeight -= paddingHeight;
			        
			        // The anchor can only shrink the space, never grow it, and a non-positive
			        // result, such as from an anchor not yet measured, is ignored. Example: with
			        // wSpec 300 and requiredWidth 180, wSpec becomes 180.
			        if(requiredWidth > 0 && wSpec > requiredWidth) {
			        	wSpec = requiredWidth;
			        }
			        
			        if(requiredHeight > 0 && hSpec >requiredHeight) {
			        	hSpec = requiredHeight;
			        }
	    		}
	        }
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
        	if(adjustWidth && adjustHeight) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();
        		
        		// A drawable without an intrinsic size reports a value of 0 or less, so the
        		// default ImageView measurement is used.
        		if (intrinsicWidth <= 0 || intrinsicHeight <=0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
        		}
        		
                // compute the view's width and height
                double widthScale = Math.abs(wSpec / intrinsicWidth);
                double heightScale = Math.abs(hSpec / intrinsicHeight);

                // The smaller scale makes the drawable fit both axes. Example: content 300x500 and
                // drawable 100x50 give scales 3 and 10; scale 3 yields 300x150.
                double scaleRatio = Math.min(widthScale, heightScale);

                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                double viewWidth = scaleRatio * intrinsicWidth + 0.5;
                double viewHeight = scaleRatio * intrinsicHeight + 0.5;
                
                super.onMeasure(
                		MeasureSpec.makeMeasureSpec((int)viewWidth + paddingWidth, MeasureSpec.EXACTLY), 
                		MeasureSpec.makeMeasureSpec((int)viewHeight + paddingHeight, MeasureSpec.EXACTLY));
        	} else if(adjustWidth) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		        		
        		if (intrinsicWidth <= 0) { 
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
        		
        		double intrinsicHeight = d.getIntrinsicHeight();
        		
                // The width spec passes through untouched, and the height follows from the content
                // width. Example: wSpec 200 and drawable 100x50 give 100.5, which becomes 100 plus
                // vertical padding.
                double viewHeight = wSpec * intrinsicHeight / intrinsicWidth + 0.5;
                
                super.onMeasure(
                		widthMeasureSpec, 
                		MeasureSpec.makeMeasureSpec((int)viewHeight + paddingHeight, MeasureSpec.EXACTLY));                
        	} else if(adjustHeight) {
        		double intrinsicHeight = d.getIntrinsicHeight();

        		if (intrinsicHeight <= 0) { 
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
        		
        		double intrinsicWidth = d.getIntrinsicWidth();
        		        		
                // This mirrors the width-only case: the height spec is kept and the width is
                // derived from the content height.
                double viewWidth = hSpec * intrinsicWidth / intrinsicHeight + 0.5;
                
                super.onMeasure(
                		MeasureSpec.makeMeasureSpec((int)viewWidth + paddingWidth, MeasureSpec.EXACTLY), 
                		heightMeasureSpec);                
        	} else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }        
    }
}
