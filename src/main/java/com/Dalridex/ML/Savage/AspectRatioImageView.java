/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, with the fit direction chosen by
 * the aspectFit attribute. onMeasure first takes the space the measure specs allow, minus padding.
 * It can then cap that space by a fraction of a named ancestor's size. From what remains it
 * derives an exact width, height or both from the drawable and passes exact specs to
 * ImageView.onMeasure. With aspectFit 0, no drawable, or a drawable without a positive intrinsic
 * size, measuring falls through to ImageView unchanged.
 */
package com.Dalridex.ML.Savage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Id of the ancestor whose size caps the available space; View.NO_ID turns the cap off.
	 */
	private final int ratioParentId;
	/**
	 * Fractions of the ancestor's width and height used as the cap; when both are 1 the ancestor
	 * search is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int padWidth = getPaddingLeft() + getPaddingRight();
		int padHeight = getPaddingTop() + getPaddingBottom();
		// Content space left after padding; it starts from the spec sizes and can only shrink
		// below.
		double pMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
		double pMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;
		if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// locate the parent view
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// Walks up from the direct parent; the break after the first view with a matching id
			// stops the walk, so only the nearest match is used.
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					// use the parent to find maximum size
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double pWidth, pHeight;
						// A positive layout width is an explicit pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the parent's measured width is used
						// instead.
						if (params.width > 0) {
							pWidth = params.width * widthRatio - padWidth;
						} else {
							pWidth = parent.getMeasuredWidth() * widthRatio
									- padWidth;
						}
						if (params.height > 0) {
							pHeight = params.height * heightRatio - padHeight;
						} else {
							pHeight = parent.getMeasuredHeight() * heightRatio
									- padHeight;
						}
						// The cap applies only when it is positive and smaller. Example: spec
						// width 400 with 20 px padding gives 380; an ancestor 600 wide with
						// widthRatio 0.5 gives 600*0.5 - 20 = 280, so pMaxWidth becomes 280.
						pMaxHeight = (pHeight > 0 && pMaxHeight > pHeight) ? pHeight
								: pMaxHeight;
						pMaxWidth = (pWidth > 0 && pMaxWidth > pWidth) ? pWidth
								: pMaxWidth;
					}
					break;
				}
				// The walk ends at the root, whose parent is the window and not a view.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// aspectFit 3 scales the drawable to fit inside both limits.
			if (useWidthRatio && useHeightRatio) {
				// get native ratio
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// use dimensionless ratios
					double scale = Math.min(Math.abs(pMaxWidth / dw),
							Math.abs(pMaxHeight / dh));
					// The smaller scale wins, so both sides fit, and +0.5 rounds to nearest.
					// Example: limits 300x300 and a 200x100 drawable give scales 1.5 and 3; 1.5
					// gives 300x150, plus padding.
					widthSize = (int) (dw * scale + 0.5) + padWidth;
					heightSize = (int) (dh * scale + 0.5) + padHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
							MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (useWidthRatio) {
				double dw = drawable.getIntrinsicWidth();
				// The width spec is passed on unchanged and only the height becomes exact.
				// Example: pMaxWidth 300 and a 200x100 drawable give height 150, plus padding.
				if (dw > 0) {
					// height follows the drawable's ratio at the available width
					heightSize = (int) (pMaxWidth * drawable.getIntrinsicHeight() / dw + 0.5)
							+ padHeight;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (useHeightRatio) {
				double dh = drawable.getIntrinsicHeight();
				// Mirrors the width case: width becomes exact from pMaxHeight, and the height spec
				// is left as it is.
				if (dh > 0) {
					// width follows the drawable's ratio at the available height
					widthSize = (int) (drawable.getIntrinsicWidth() * pMaxHeight / dh + 0.5)
							+ padWidth;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
		}
		// Reached when there is no drawable, aspectFit is 0, or the needed intrinsic size is not
		// positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Inflation constructor; delegates with no default style attribute.
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFit 1 (width) enables the width ratio and 2 (height) the height ratio; 3 enables both.
		useWidthRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1);
		useHeightRatio = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2);
		ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// Recycled only after every attribute has been read, because the TypedArray must not be
		// used afterwards.
		attributes.recycle();
	}

}
