package com.zenrizo.dhevyreggaecover;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@code ImageView} that keeps the aspect ratio of its drawable when it is measured. It can also
 * limit its size to a ratio of the size of an enclosing view.
 * <p>
 * A bitmask attribute selects which of the image view's dimensions (width, height or both) is
 * derived from the drawable's aspect ratio. The id of an ancestor view, together with a width ratio
 * and a height ratio (both defaulting to {@code 1}), caps the size available to the image view,
 * minus its padding.
 * <p>
 * The cap is only applied when the ancestor id is set and at least one of the ratios differs from
 * {@code 1}.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentViewId;
	
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Determine which dimension to derive from the aspect ratio of the drawable
		matchWidth = ((arr.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 1) == 1);
		matchHeight = ((arr.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 2) == 2);
		
		// Without an ancestor id, onMeasure skips the cap.
		parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1. The cap stays off unless the other ratio differs from 1.
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		arr.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// The ancestor is searched only when an id is set and at least one ratio differs from 1.
		if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			View container = null;
			ViewParent parent = getParent();
			// Walks up the parents until one has the id. If none matches, container stays null and
			// the spec sizes are used without a cap. The hierarchy's root has a parent that is no View.
			while (parent instanceof View)
			{
				final View parentView = (View) parent;
				if (parentView.getId() == parentViewId)
				{
					container = parentView;
					break;
				}
				parent = parentView.getParent();
			}
			
			if (container != null)
			{
				final ViewGroup.LayoutParams params = container.getLayoutParams();
				if (params != null)
				{
					// A fixed layout size above 0 is used directly. MATCH_PARENT, WRAP_CONTENT and
					// 0 fall back to the container's last measured size, which is 0 before its
					// first measure.
					double maybeMaxW = 0;
					if (params.width > 0) maybeMaxW = params.width * widthRatio - hPadding;
					else
					{
						maybeMaxW = (container.getMeasuredWidth() * widthRatio) - hPadding;
					}
					
					double maybeMaxH = 0;
					if (params.height > 0) maybeMaxH = params.height * heightRatio
							- vPadding;
					else
					{
						maybeMaxH = (container.getMeasuredHeight() * heightRatio)
								- vPadding;
					}
					
					// A cap of 0 or less is ignored, and a cap only ever lowers the limit.
					// Example: spec width 400, padding 20 and a 500-wide container at ratio 0.5
					// give 250 - 20 = 230.
					if (maybeMaxW > 0 && maxWidth > maybeMaxW) maxWidth = maybeMaxW;
					if (maybeMaxH > 0 && maxHeight > maybeMaxH) maxHeight = maybeMaxH;
				}
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (matchWidth && matchHeight)
		{
			final double drawableWidth = drawable.getIntrinsicWidth();
			final double drawableHeight = drawable.getIntrinsicHeight();
			if (drawableWidth <= 0 || drawableHeight <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Fits both sides inside the box. Example: a 200x100 drawable in a 300x300 box gives
			// scale min(1.5, 3) = 1.5, so 300x150 plus padding.
			final double scale = Math.min(Math.abs(maxWidth / drawableWidth),
					Math.abs(maxHeight / drawableHeight));
			
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			final int w = (int) (drawableWidth * scale + 0.5) + hPadding;
			final int h = (int) (drawableHeight * scale + 0.5) + vPadding;
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		else if (matchWidth)
		{
			final double width = drawable.getIntrinsicWidth();
			if (width <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			final double height = drawable.getIntrinsicHeight();
			
			// The height is maxWidth times the drawable's height over its width, plus vertical
			// padding. Example: maxWidth 300 with a 200x100 drawable gives 150. The width spec is
			// passed on unchanged.
			final int h = (int) (maxWidth * height / width + 0.5) + vPadding;
			
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		else if (matchHeight)
		{
			final double height = drawable.getIntrinsicHeight();
			if (height <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			final double width = drawable.getIntrinsicWidth();
			
			// The width is maxHeight times the drawable's width over its height, plus horizontal
			// padding. The height spec is kept.
			final int w = (int) (maxHeight * width / height + 0.5) + hPadding;
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					heightMeasureSpec);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
