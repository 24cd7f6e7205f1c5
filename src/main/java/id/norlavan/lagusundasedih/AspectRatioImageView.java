package id.norlavan.lagusundasedih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that derives one side from the drawable's aspect ratio. The available size can be
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		// fitSide is a bit set: bit 1 matches width and bit 2 matches height, so a value of 3
		// sets both.
		matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fitSide, 0) & 1) == 1;
		matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fitSide, 0) & 2) == 2;
		// View.NO_ID means no ancestor cap. The cap is also skipped when both ratios are 1.
		ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measWidth, measHeight, drawableW, drawableH;
		double givenWidth, givenHeight;
		double imgSizeFactor;
		double widthLimit, heightLimit;
		final int paddingTotalHor = getPaddingLeft() + getPaddingRight();
		final int paddingTotalVert = getPaddingTop() + getPaddingBottom();
		// Given sizes exclude padding, and padding is added back to the final size. Example: spec
		// width 500 with padding 20+20 gives 460.
		givenWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingTotalHor;
		givenHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingTotalVert;

		if (ratioViewId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
			View view;
			for (view = getParent() instanceof View ? (View) getParent() : null; view != null && view.getId() != ratioViewId;
					view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				// walk up to the ancestor whose id is ratioViewId; the root's parent is not a View
			}

			if (view != null) {
				// this must always be a ViewGroup.LayoutParams because it is invoked on the parent views
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if (params != null) {
					// if width is set, use that (just subtract the padding for inner view)
					// if not use the actual width (and also subtract the padding)
					widthLimit = (params.width > 0) ? params.width * widthRatio - paddingTotalHor : view.getMeasuredWidth() * widthRatio - paddingTotalHor;
					// if height is set, use that
					// if not use the actual height
					heightLimit = (params.height > 0) ? params.height * heightRatio - paddingTotalVert : view.getMeasuredHeight() * heightRatio - paddingTotalVert;
					// A limit of zero or less is ignored, and the cap can only shrink the size.
					// Example: ancestor width 1000, ratio 0.5, padding 40 gives a limit of 460.
					if (widthLimit > 0d && givenWidth > widthLimit) {
						givenWidth = widthLimit;
					}
					if (heightLimit > 0d && givenHeight > heightLimit) {
						givenHeight = heightLimit;
					}
				}
			}
		}

		Drawable drawable = getDrawable();
		// If we don't have a Drawable set, just execute normal onMeasure
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		// determine which constraint is needed
		else if (matchWidth && matchHeight) {
			drawableH = drawable.getIntrinsicHeight();

			// If negative width or height return super measure
			if ((drawableW = drawable.getIntrinsicWidth()) <= 0 || drawableH <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// scale the drawable to fit both the given width and height
				imgSizeFactor = Math.min(Math.abs(givenWidth / drawableW), Math.abs(givenHeight / drawableH));

				// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
				measWidth = paddingTotalHor + (int) (drawableW * imgSizeFactor + 0.5d);
				measHeight = paddingTotalVert + (int) (drawableH * imgSizeFactor + 0.5d);

				super.onMeasure(MeasureSpec.makeMeasureSpec(measWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measHeight, MeasureSpec.EXACTLY));
			}
		} else if (matchWidth) {

			drawableW = drawable.getIntrinsicWidth();
			if (drawableW <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {

				// Height follows width and the incoming width spec is kept. Example: drawable
				// 200x100 with given width 460 gives height 230 plus vertical padding.
				measHeight = paddingTotalVert + (int) (drawable.getIntrinsicHeight() * givenWidth / drawableW + 0.5d);

				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measHeight, MeasureSpec.EXACTLY) );
			}
		} else if (matchHeight) {

			if ( ( drawableH = drawable.getIntrinsicHeight() ) <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {

				// Width follows height and the incoming height spec is kept.
				measWidth = paddingTotalHor + (int) (drawable.getIntrinsicWidth() * givenHeight / drawableH + 0.5d);

				super.onMeasure(MeasureSpec.makeMeasureSpec(measWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
