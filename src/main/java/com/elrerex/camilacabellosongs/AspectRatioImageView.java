/*
 * An ImageView that sizes itself to the shape of its drawable. The constructor reads the styled
 * attributes once into final fields. onMeasure first narrows the available content box to a
 * fraction of a chosen ancestor's size. It then uses the aspect flags to derive height from width,
 * derive width from height, or scale both axes to fit, and passes exact specs to
 * ImageView.onMeasure. When there is no drawable, or its intrinsic size is not usable, the default
 * ImageView measurement applies.
 */
package com.elrerex.camilacabellosongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags are fixed at inflation. onMeasure tests the combined case first, so setting both
	 * never reaches the single-axis branches.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;

	/**
	 * Resource id of the ancestor whose size caps the measurement. The default -1, used when the
	 * attribute is absent, turns the ancestor walk off.
	 */
	private final int parentId;

	/**
	 * Fractions of the ancestor's width and height that the content may use, both defaulting to
	 * 1.0. If both stay at 1.0 the ancestor is ignored even when parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once read, so every value is copied into a final field
        // before a.recycle() below.
        final TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.AspectRatioImageView, defStyle, 0);

        // The aspect attribute is a bit mask: 0x01 derives height from width, 0x02 derives width
        // from height, and both together fit the drawable inside the available box.
        this.heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x01) == 0x01);
        this.widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x02) == 0x02);

        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestor, -1);

        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // Content box offered by the parent, which is the spec size less padding. Under
        // UNSPECIFIED the spec size is usually 0, so this can be 0 or negative.
        double maxWidth = widthSpecSize - widthPadding;
        double maxHeight = heightSpecSize - heightPadding;

        // -1 means no ancestor limit. A computed limit is applied only when it is positive and
        // tighter than the spec.
        double maxWidthLimit = -1d;
        double maxHeightLimit = -1d;

        if (parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {

	        // parse through view's hierarchy up adjusting max allowed with max
	        // allowed determined by depth and calculation rules

	        // The window's root has a parent that is not a View, and the walk ends there.
	        View target = getParent() instanceof View ? (View) getParent() : null;

	        while (target != null) {

	        	if (target.getId() == this.parentId) {

	        		final ViewGroup.LayoutParams lp = target.getLayoutParams();

	        		if (lp != null) {

	        			// A positive layout width is a fixed pixel size. MATCH_PARENT and
	        			// WRAP_CONTENT are negative, and 0 is common with weights, so these fall
	        			// back to the ancestor's measured width from its latest pass. Example:
	        			// measured width 1000, widthRatio 0.5 and padding 20 give a limit of 480,
	        			// which replaces a maxWidth of 700.
	        			if (lp.width > 0) {
	        				maxWidthLimit = lp.width * this.widthRatio - widthPadding;
	        			} else {
	        				maxWidthLimit = target.getMeasuredWidth() * this.widthRatio - widthPadding;
	        			}

	        			if (lp.height > 0) {
	        				maxHeightLimit = lp.height * this.heightRatio - heightPadding;
	        			} else {
	        				maxHeightLimit = target.getMeasuredHeight() * this.heightRatio - heightPadding;
	        			}

	        			if (maxWidthLimit > 0d && maxWidth > maxWidthLimit) {
	        				maxWidth = maxWidthLimit;
	        			}

	        			if (maxHeightLimit > 0d && maxHeight > maxHeightLimit) {
	        				maxHeight = maxHeightLimit;
	        			}

	        		}

	        		// we found the target. Now break out.
	        		break;

	        	}

	        	// step up the hierarchy
	        	target = target.getParent() instanceof View ? (View) target.getParent() : null;

	        }

        }

        final Drawable d = getDrawable();

        if (d != null) {

            if (this.heightFromWidth && this.widthFromHeight) {
            	// Intrinsic sizes are read as doubles so the scale ratios are not integer
            	// divisions. A drawable with no intrinsic size reports -1 and falls through to the
            	// default measure.
            	final double w = d.getIntrinsicWidth();
            	final double h = d.getIntrinsicHeight();

            	if (w > 0d && h > 0d) {

            		// now figure out what is the most constraining concerning width and height
                	final double xScale = Math.abs(maxWidth / w);
                    final double yScale = Math.abs(maxHeight / h);
                    // An UNSPECIFIED axis, as in a scrolling container, has no size to fit, so the
                    // other axis decides.
                    final double scale = heightMode == MeasureSpec.UNSPECIFIED ? xScale
                    		: widthMode == MeasureSpec.UNSPECIFIED ? yScale : Math.min(xScale, yScale);

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and Math.abs
                    // keeps the scale non-negative when padding exceeds the spec size. Example: a
                    // 400x200 drawable in a 480x600 box gives xScale 1.2, yScale 3 and scale 1.2,
                    // so the content is 480x240 before padding is added back.
                    final int finalWidth = (int) (w * scale + 0.5) + widthPadding;
                    final int finalHeight = (int) (h * scale + 0.5) + heightPadding;

                	// Both specs are EXACTLY, so ImageView takes the computed size whatever modes
                	// the parent sent.
                	super.onMeasure(
                    		MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY)
                    		);

                } else {

                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if (this.heightFromWidth) {

            	final double intrinsicWidth = d.getIntrinsicWidth();

            	if (intrinsicWidth > 0d) {

                	final int h = d.getIntrinsicHeight();

                    // Height follows the drawable's ratio while the width spec passes through
                    // unchanged. Example: a 400x200 drawable with maxWidth 480 yields 240 plus
                    // vertical padding.
                    final int finalHeight = (int) ((h * maxWidth / intrinsicWidth) + 0.5) + heightPadding;

                    super.onMeasure(
                    		widthMeasureSpec,
                    		MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY)
                    		);

                } else {

                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if (this.widthFromHeight) {

            	final double intrinsicHeight = d.getIntrinsicHeight();

            	if (intrinsicHeight > 0d) {

                	final double w = d.getIntrinsicWidth();

                    // Width is derived from maxHeight and the height spec is kept. Example: a
                    // 400x200 drawable with maxHeight 300 gives 600 plus horizontal padding.
                    final int finalWidth = (int) ((w * maxHeight / intrinsicHeight) + 0.5) + widthPadding;

                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                    		heightMeasureSpec
                    		);

                } else {

                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else {

            	// With neither flag set, the view measures like a plain ImageView.
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

        } else {

        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }

}
