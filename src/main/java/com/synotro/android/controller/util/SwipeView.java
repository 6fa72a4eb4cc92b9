/*
 * Turns a HorizontalScrollView into a pager. Pages passed to addView go into one horizontal
 * LinearLayout, onMeasure stretches each page to the view's inner width, and a released drag snaps
 * to a page chosen from the scroll position and fling speed. dispatchTouchEvent feeds every event
 * to a VelocityTracker and tracks whether a finger is down. onTouchEvent takes over the release,
 * and onLayout re-aligns the scroll to currentPage whenever the width or page count changes
 * outside a touch. setPage is the one place currentPage changes, so the PageControl and the
 * listener stay in step with it.
 */
package com.synotro.android.controller.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontally paging scroll view. Pages are the children of a single horizontal
 * LinearLayout (the child container); each page is made as wide as the view. A drag or
 * fling settles on a page, the OnPageChangedListener hears about page changes and an
 * optional PageControl shows the current page and the page count.
 */
public class SwipeView extends HorizontalScrollView
{
	/** Notified when the view settles on a different page. */
	public interface OnPageChangedListener
	{
		void onPageChanged(int oldPage, int newPage);
	}

	/**
	 * The scroll view's only real child; every page lives inside it.
	 */
	private LinearLayout container;
	private PageControl pageControl;
	private OnPageChangedListener listener;
	/**
	 * Created on the first touch, cleared on each ACTION_DOWN, and recycled and nulled on detach.
	 */
	private VelocityTracker velocity;
	/**
	 * In pixels per second, the same unit computeCurrentVelocity(1000) yields; a release at or
	 * below this speed snaps to the nearest page.
	 */
	private int minFling;
	/**
	 * Kept within 0..count-1 by setPage; with no pages the clamp gives 0.
	 */
	private int currentPage;
	/**
	 * True from ACTION_DOWN until the UP or CANCEL has been dispatched; while it is set, onLayout
	 * does not move the scroll position.
	 */
	private boolean touching;
	/**
	 * Width and page count at the last re-alignment in onLayout; a mismatch with the current
	 * values triggers a new scrollTo.
	 */
	private int laidOutWidth, laidOutCount;

	public SwipeView(Context context)
	{
		super(context);
		this.init(context);
	}

	public SwipeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context);
	}

	public SwipeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.init(context);
	}

	private void init(Context context)
	{
		this.setHorizontalScrollBarEnabled(false);
		this.setHorizontalFadingEdgeEnabled(false);
		// Doubling the platform's minimum fling speed means a release must be clearly faster
		// before it flips a page rather than snapping to the nearest one.
		this.minFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 2;

		this.container = new LinearLayout(context);
		this.container.setOrientation(LinearLayout.HORIZONTAL);
		// Calling super here puts the container directly in the scroll view, because the
		// overridden addView would try to add it to itself; WRAP_CONTENT width lets it grow to the
		// sum of the page widths.
		super.addView(this.container, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The LinearLayout holding the pages. */
	public LinearLayout getChildContainer()
	{
		return this.container;
	}

	/** Adds a page (to the child container, not to the scroll view itself). */
	@Override
	public void addView(View page)
	{
		// currentPage is left as it is; the next layout sees the new count and clamps it.
		this.container.addView(page);
		this.updatePageControl();
	}

	/** Adds a page with layout params (used when pages are declared inside the view in XML). */
	@Override
	public void addView(View page, ViewGroup.LayoutParams params)
	{
		this.container.addView(page, params);
		this.updatePageControl();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener)
	{
		this.listener = listener;
	}

	/** Attaches a page indicator and brings it up to date (page count, current page). */
	public void setPageControl(PageControl pageControl)
	{
		this.pageControl = pageControl;
		// setPage re-clamps currentPage and pushes it to the new control; the listener fires only
		// if the clamp actually moves the page.
		this.setPage(this.currentPage);
		this.updatePageControl();
	}

	public int getPageCount()
	{
		return this.container.getChildCount();
	}

	/** Smoothly scrolls to the given page (clamped to the existing pages). */
	public void scrollToPage(int page)
	{
		this.setPage(page);
		// Uses the clamped page, so scrollToPage(99) with 3 pages of 400 px scrolls to 800; the
		// listener has already fired before the animation starts.
		this.smoothScrollTo(this.currentPage * this.getPageWidth(), 0);
	}

	protected int getPageWidth()
	{
		// Padding is excluded, matching the width onMeasure gives each page, so page n starts at n
		// * getPageWidth().
		return this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
	}

	private void setPage(int page)
	{
		int old = this.currentPage;

		// With 3 pages, 5 becomes 2 and -1 becomes 0; with no pages min(page, -1) is at most -1,
		// so the result is 0.
		this.currentPage = Math.max(0, Math.min(page, this.getPageCount() - 1));
		if(this.pageControl != null)
		{
			this.pageControl.setCurrentPage(this.currentPage);
		}
		// The control is updated even when nothing changed, but the listener hears only a real
		// change.
		if(old != this.currentPage && this.listener != null)
		{
			this.listener.onPageChanged(old, this.currentPage);
		}
	}

	private void updatePageControl()
	{
		if(this.pageControl != null)
		{
			this.pageControl.setPageCount(this.getPageCount());
			this.pageControl.setCurrentPage(this.currentPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A zero or negative inner width, as a measure spec of size 0 gives, leaves the page
		// widths untouched.
		int width = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - this.getPaddingRight();

		if(width > 0)
		{
			for(int i = 0; i < this.container.getChildCount(); i++)
			{
				View page = this.container.getChildAt(i);
				ViewGroup.LayoutParams lp = page.getLayoutParams();
				// Only pages whose width differs are changed, and forceLayout on the page and
				// container makes them measure again instead of reusing cached sizes.
				if(lp != null && lp.width != width)
				{
					lp.width = width;
					page.forceLayout();
					this.container.forceLayout();
				}
			}
		}
		// The container is measured after the page widths are set, so its width is the sum of the
		// new ones.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The superclass lays out first, so the scroll range already covers the new content when
		// scrollTo runs.
		super.onLayout(changed, l, t, r, b);

		// keep the current page in place when the size or the set of pages changes
		int width = this.getPageWidth();
		int count = this.getPageCount();
		// Skipped during a drag so a layout does not yank the content under the finger; the stored
		// width and count stay old, so a later layout re-aligns instead.
		if(!this.touching && (width != this.laidOutWidth || count != this.laidOutCount))
		{
			this.laidOutWidth = width;
			this.laidOutCount = count;
			// Re-clamps first, so if the last page was removed the view moves to the new last page
			// instead of past the end.
			this.setPage(this.currentPage);
			this.scrollTo(this.currentPage * width, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// ACTION_MASK strips the pointer index bits, so multi-touch variants compare as their base
		// action.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;

		if(this.velocity == null)
		{
			this.velocity = VelocityTracker.obtain();
		}
		if(action == MotionEvent.ACTION_DOWN)
		{
			// Drops the previous gesture's samples, so the velocity reflects only this one.
			this.velocity.clear();
			this.touching = true;
		}
		// Recorded before dispatch, so onTouchEvent, reached through super.dispatchTouchEvent,
		// already has the release's own sample.
		this.velocity.addMovement(ev);

		boolean handled = super.dispatchTouchEvent(ev);

		// Cleared only after dispatch, so touching is still true while onTouchEvent handles the
		// release.
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			this.touching = false;
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// Down and move events go to the scroll view unchanged, so dragging scrolls normally.
		if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
		{
			return super.onTouchEvent(ev);
		}

		// let the scroll view finish its drag without starting its own fling, then snap
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();

		float vx = 0;
		// dispatchTouchEvent always creates the tracker, so it is null only when onTouchEvent is
		// called directly; vx then stays 0 and the nearest page wins.
		if(this.velocity != null)
		{
			this.velocity.computeCurrentVelocity(1000);
			vx = this.velocity.getXVelocity();
		}
		// Returning true consumes the release; scrollToPage clamps the target, so a fling past
		// either end stays on the first or last page.
		this.scrollToPage(this.targetPage(this.getScrollX(), this.getPageWidth(), vx));
		return true;
	}

	/** The page to settle on: the next one in the fling direction, or else the nearest. */
	int targetPage(int scrollX, int pageWidth, float vx)
	{
		// Before the first layout the width is 0, and the page stays where it is.
		if(pageWidth <= 0)
		{
			return this.currentPage;
		}
		if(Math.abs(vx) > this.minFling)
		{
			// With a page width of 400 and scrollX 950, left is 2; a leftward fling (vx < 0) gives
			// 3 and a rightward one gives 2.
			int left = (int)Math.floor(scrollX / (double)pageWidth);
			return vx < 0 ? left + 1 : left;
		}
		// Rounds to the nearest page, using integer half width: scrollX 950 gives 1150 / 400 =
		// 2.875, so page 2; scrollX 1000 gives 3. An overscroll of -50 floors to 0.
		return (int)Math.floor((scrollX + pageWidth / 2) / (double)pageWidth);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The next touch after a re-attach obtains a fresh tracker.
		super.onDetachedFromWindow();
		if(this.velocity != null)
		{
			this.velocity.recycle();
			this.velocity = null;
		}
	}
}
