/*
 * Draws pageCount dots in a row, centred in the padded area, with the dot at currentPage white and
 * the rest grey. dotsWidth sizes the row for both onMeasure and onDraw. That is why a change of
 * count requests layout while a change of page only redraws.
 */
package com.synotro.android.controller.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A page indicator: one dot per page, the current page's dot white, the others grey.
 */
public class PageControl extends View
{
	private static final float RADIUS_DP = 3.5f;
	private static final float GAP_DP = 8f;

	private int pageCount;
	private int currentPage;
	private float radius, gap;
	private Paint active, inactive;

	public PageControl(Context context)
	{
		super(context);
		this.init(context);
	}

	public PageControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context);
	}

	public PageControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.init(context);
	}

	private void init(Context context)
	{
		float density = context.getResources().getDisplayMetrics().density;

		this.radius = RADIUS_DP * density;
		this.gap = GAP_DP * density;

		this.active = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.active.setColor(Color.WHITE);
		this.inactive = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.inactive.setColor(Color.GRAY);
	}

	public void setPageCount(int pageCount)
	{
		// Negative counts become 0; a new count changes the width, so layout is requested as well
		// as a redraw.
		pageCount = Math.max(0, pageCount);
		if(pageCount != this.pageCount)
		{
			this.pageCount = pageCount;
			this.requestLayout();
			this.invalidate();
		}
	}

	public void setCurrentPage(int currentPage)
	{
		// Not checked against pageCount; an index outside 0..pageCount-1 leaves every dot grey.
		if(currentPage != this.currentPage)
		{
			this.currentPage = currentPage;
			this.invalidate();
		}
	}

	private int dotsWidth()
	{
		// Dot diameters plus the gaps between the dots: 3 pages at density 2 give 3 × 14 + 2 × 16
		// = 74, rounded up.
		return this.pageCount == 0 ? 0 : (int)Math.ceil(this.pageCount * 2 * this.radius + (this.pageCount - 1) * this.gap);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = this.dotsWidth() + this.getPaddingLeft() + this.getPaddingRight();
		int h = (int)Math.ceil(2 * this.radius) + this.getPaddingTop() + this.getPaddingBottom();

		// resolveSize keeps the wanted size within what the parent allows.
		this.setMeasuredDimension(resolveSize(Math.max(w, this.getSuggestedMinimumWidth()), widthMeasureSpec), resolveSize(Math.max(h, this.getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int left = this.getPaddingLeft();
		int top = this.getPaddingTop();
		float innerW = this.getWidth() - left - this.getPaddingRight();
		float innerH = this.getHeight() - top - this.getPaddingBottom();

		// x is the first dot's centre: with an inner width of 100 and the 74 above, (100 - 74) / 2
		// + 7 = 20, and each step of 30 then gives 50 and 80.
		float x = left + (innerW - this.dotsWidth()) / 2 + this.radius;
		float y = top + innerH / 2;

		for(int i = 0; i < this.pageCount; i++)
		{
			canvas.drawCircle(x, y, this.radius, i == this.currentPage ? this.active : this.inactive);
			x += 2 * this.radius + this.gap;
		}
	}
}
