/*
 * An ImageView that sizes itself to its drawable's shape. The constructor reads the layout
 * attributes once into final fields. onMeasure takes the space offered by the parent minus padding
 * as a maximum. It may lower that maximum to a fraction of a chosen ancestor's size. It then hands
 * ImageView.onMeasure EXACTLY specs scaled to the drawable's intrinsic width and height. If no
 * adjust flag is set, or the drawable is missing or has no intrinsic size, the incoming specs pass
 * through unchanged.
 */
package com.DJ.Slo.Gelanggang;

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
	 * With neither flag set, onMeasure measures exactly as a plain ImageView.
	 */
	private final boolean adjustToWidth, adjustToHeight;
	private final int parentId;
	/**
	 * The ratios scale the ancestor's size before padding is subtracted, and both default to 1.0.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is a bit mask: 1 adjusts to width, 2 to height, 3 to both.
		this.adjustToWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustToHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// No id means no ancestor cap. The ancestor search is also skipped when both ratios are 1.0.
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// Every attribute is copied into a field before the recycle, because the TypedArray may
		// not be read afterwards.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/*
		 * Settle our own dimensions.
		 */
		final int paddingH = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingV = this.getPaddingTop() + this.getPaddingBottom();
		// The size is taken whatever the spec mode. Under UNSPECIFIED it may be 0, so the maximum
		// can be negative once padding is subtracted.
		double widthMaximum = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double heightMaximum = MeasureSpec.getSize(heightMeasureSpec)
				- paddingV;

		/*
		 * If the id of parent (any level up) is available, settle our maximum
		 * dimensions.
		 */
		if (this.parentId != View.NO_ID
				&& (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Walks up the hierarchy to the root (whose parent is no View) and stops at the first
			// view whose id matches.
			for (ViewParent ancestor = this.getParent(); ancestor instanceof View; ancestor = ancestor
					.getParent()) {
				final View parent = (View) ancestor;
				if (parent.getId() == this.parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();

					if (params != null) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead. Example: ancestor 400 px wide, ratio 0.5, padding 20 gives 400
						// * 0.5 - 20 = 180.
						double width = (params.width > 0 ? params.width : parent
								.getMeasuredWidth()) * this.widthRatio
								- paddingH;
						double height = (params.height > 0 ? params.height
								: parent.getMeasuredHeight())
								* this.heightRatio - paddingV;

						// The cap can only lower the maximum, and only when positive. An ancestor
						// not yet measured gives 0 * ratio - padding <= 0 and leaves the spec's
						// limit in place.
						if (width > 0 && widthMaximum > width) {
							widthMaximum = width;
						}
						if (height > 0 && heightMaximum > height) {
							heightMaximum = height;
						}
					}
					// The search stops at the first id match, even when that view has no layout
					// params.
					break;
				}
			}
		}

		final Drawable drawable = this.getDrawable();

		if (drawable != null) {
			if (this.adjustToWidth && this.adjustToHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth(),
						drawableHeight = drawable.getIntrinsicHeight();

				// getIntrinsicWidth and getIntrinsicHeight return -1 when a drawable has no
				// intrinsic size, so such drawables take the plain measure below.
				if (drawableWidth > 0 && drawableHeight > 0) {
					final double ratioW = Math.abs(widthMaximum
							/ drawableWidth);
					// A scroll container's unspecified height sets no maximum: the width rules.
					final double ratioH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
							&& heightMaximum <= 0 ? ratioW : Math.abs(heightMaximum
							/ drawableHeight);

					// The smaller scale keeps both sides within their maximums. Example: a 200x100
					// drawable in a 300x300 maximum gives ratioW 1.5 and ratioH 3, so the scale is
					// 1.5 and the size is 300x150 plus padding. Adding 0.5 before the int cast
					// rounds to the nearest pixel.
					final double ratio = Math.min(ratioW, ratioH);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + drawableWidth * ratio)
											+ paddingH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + drawableHeight * ratio)
											+ paddingV, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustToWidth) {
				final double drawableWidth = drawable.getIntrinsicWidth();

				if (drawableWidth > 0) {
					// The width spec passes unchanged and the height follows the drawable's
					// proportion. Example: width maximum 300 and a 200x100 drawable give (int)
					// (0.5 + 300 * 100 / 200) = 150, plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (0.5 + (widthMaximum
									* drawable.getIntrinsicHeight())
									/ drawableWidth)
									+ paddingV, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustToHeight) {
				final double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight > 0) {
					// This mirrors the width case: the height spec passes unchanged and the width
					// is heightMaximum * intrinsic width / intrinsic height, rounded, plus
					// horizontal padding.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + (heightMaximum
											* drawable.getIntrinsicWidth())
											/ drawableHeight)
											+ paddingH, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
