/*
 * Raises the horizontal overscroll limit while a finger drags, so the SwipeView can be pulled past
 * its first and last page. init computes that limit in pixels and turns overscroll on where the
 * platform supports it.
 */
package com.synotro.android.controller.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * A SwipeView for use from XML that lets the user drag a little past the first and last
 * page and springs back when released (uses the platform overscroll, API 9 and later;
 * on older platforms it behaves like a plain SwipeView).
 */
public class BounceSwipeView extends SwipeView
{
	private static final int BOUNCE_DP = 48;

	private int bounce;

	public BounceSwipeView(Context context)
	{
		super(context);
		this.init(context);
	}

	public BounceSwipeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context);
	}

	public BounceSwipeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.init(context);
	}

	private void init(Context context)
	{
		// 48 dp rounded to pixels, e.g. 72 at density 1.5.
		this.bounce = (int)(BOUNCE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		// setOverScrollMode exists only from API 9, so older platforms skip the call.
		if(Build.VERSION.SDK_INT >= 9)
		{
			this.setOverScrollMode(OVER_SCROLL_ALWAYS);
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
	{
		// allow dragging up to 'bounce' pixels past either end; flings keep the platform limit
		int max = isTouchEvent ? Math.max(maxOverScrollX, this.bounce) : maxOverScrollX;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, max, maxOverScrollY, isTouchEvent);
	}
}
