/*
 * Keeps both selections as fractions from 0 to 1 of the absolute range, and converts them to
 * pixels for drawing and touch and to rounded Integers for callers. On a down event nearerThumb
 * picks a thumb. trackTouchEvent then moves only that thumb on each move and on the up, clamping
 * it against the other so the lower fraction never exceeds the upper. The setters use the same
 * clamping, so their order matters: with the upper at 50, setting the lower to 80 pins it at 50.
 */
package com.synotro.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar with two thumbs for choosing a range between an absolute minimum and
 * maximum; values are returned as Integers. Touching the bar drags the nearer thumb, and the
 * thumbs can't cross each other.
 */
public class RangeSeekBar<T extends Number> extends View {
	private static final int LINE_COLOR = 0xFF808080;
	private static final int RANGE_COLOR = 0xFF33B5E5;
	private static final int DEFAULT_WIDTH_DP = 200;
	private static final float LINE_HEIGHT_DP = 3;

	/**
	 * Raw bounds as doubles; when they are equal, every value maps to fraction 0.
	 */
	private final double absoluteMin, absoluteMax;
	private final Bitmap thumbImage;
	private final Bitmap thumbPressedImage;
	/**
	 * Half the thumb bitmap size, used to inset the track so that a thumb centred on either end
	 * still fits inside the padding.
	 */
	private final float thumbHalfWidth;
	private final float thumbHalfHeight;
	private final float lineHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	// Selected values normalized to 0..1 over the absolute range.
	private double normalizedMin = 0;
	private double normalizedMax = 1;
	// Thumb being dragged: THUMB_NONE, THUMB_MIN or THUMB_MAX.
	private static final int THUMB_NONE = 0;
	private static final int THUMB_MIN = 1;
	private static final int THUMB_MAX = 2;
	/**
	 * Stays THUMB_NONE between gestures, so move events without a preceding down do nothing.
	 */
	private int pressedThumb = THUMB_NONE;

	// Constructor
	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);

		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();

		thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
		thumbPressedImage = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
		thumbHalfWidth = 0.5f * thumbImage.getWidth();
		thumbHalfHeight = 0.5f * thumbImage.getHeight();
		lineHeight = LINE_HEIGHT_DP * getResources().getDisplayMetrics().density;

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMax);
	}

	/**
	 * Sets the lower selected value. Any Number is accepted and clamped to the absolute range;
	 * it can't go above the current upper selected value.
	 */
	public void setSelectedMinValue(Number value) {
		// With the range 0..100 and the upper value at 40, setting 70 leaves both values at 40.
		normalizedMin = Math.min(valueToNormalized(value), normalizedMax);
		invalidate();
	}

	/**
	 * Sets the upper selected value. Any Number is accepted and clamped to the absolute range;
	 * it can't go below the current lower selected value.
	 */
	public void setSelectedMaxValue(Number value) {
		normalizedMax = Math.max(valueToNormalized(value), normalizedMin);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		// Masking removes the pointer index bits; secondary-pointer actions match no case and go
		// to the View default.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = nearerThumb(event.getX());
			setPressed(true);
			if (getParent() != null) {
				// Keep a scrolling parent from stealing the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			trackTouchEvent(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != THUMB_NONE) {
				trackTouchEvent(event);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel leaves the thumb at its last tracked position, while an up also applies the
			// point where the finger lifted.
			if (pressedThumb != THUMB_NONE && event.getAction() == MotionEvent.ACTION_UP) {
				trackTouchEvent(event);
			}
			pressedThumb = THUMB_NONE;
			setPressed(false);
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Default width is 200 dp rounded to pixels, e.g. 400 at density 2. It is used only when
		// the parent leaves the width unspecified; otherwise the offered size is taken whole.
		int width = (int)(DEFAULT_WIDTH_DP * getResources().getDisplayMetrics().density + 0.5f);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		// Only as tall as the thumb, even when offered more (e.g. FILL_PARENT).
		int height = thumbImage.getHeight() + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Centre of the area between the top and bottom padding: a height of 60 with padding 10
		// and 0 gives 35.
		float centerY = 0.5f * (getHeight() + getPaddingTop() - getPaddingBottom());
		float minX = normalizedToScreen(normalizedMin);
		float maxX = normalizedToScreen(normalizedMax);

		// Line for the whole range.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LINE_COLOR);
		// The grey track runs between the farthest centres a thumb can reach, the same span that
		// normalizedToScreen uses.
		rect.set(getPaddingLeft() + thumbHalfWidth, centerY - 0.5f * lineHeight,
				getWidth() - getPaddingRight() - thumbHalfWidth, centerY + 0.5f * lineHeight);
		canvas.drawRect(rect, paint);

		// Highlighted segment between the thumbs.
		paint.setColor(RANGE_COLOR);
		// Reuses rect's top and bottom from the track and changes only its ends.
		rect.left = minX;
		rect.right = maxX;
		canvas.drawRect(rect, paint);

		// Thumbs are drawn last so they cover the track ends.
		drawThumb(canvas, minX, centerY, pressedThumb == THUMB_MIN);
		drawThumb(canvas, maxX, centerY, pressedThumb == THUMB_MAX);
	}

	private void drawThumb(Canvas canvas, float x, float centerY, boolean pressed) {
		canvas.drawBitmap(pressed ? thumbPressedImage : thumbImage, x - thumbHalfWidth,
				centerY - thumbHalfHeight, paint);
	}

	// Picks the thumb nearer to x. When both sit at the same spot, picks the one that can still
	// move towards x.
	private int nearerThumb(float x) {
		float minX = normalizedToScreen(normalizedMin);
		float maxX = normalizedToScreen(normalizedMax);
		float minDist = Math.abs(x - minX);
		float maxDist = Math.abs(x - maxX);

		if (minDist < maxDist) {
			return THUMB_MIN;
		}
		if (maxDist < minDist) {
			return THUMB_MAX;
		}
		// Reached only on a tie, when the thumbs coincide. With both at x 100, a touch at 90 picks
		// the lower thumb and a touch at 110 the upper.
		return x < minX ? THUMB_MIN : THUMB_MAX;
	}

	private void trackTouchEvent(MotionEvent event) {
		// The new fraction comes from the touch x alone, so the thumb jumps to the finger instead
		// of keeping the offset from where it was grabbed.
		double value = screenToNormalized(event.getX());

		if (pressedThumb == THUMB_MIN) {
			normalizedMin = Math.min(value, normalizedMax);
		} else if (pressedThumb == THUMB_MAX) {
			normalizedMax = Math.max(value, normalizedMin);
		}
		invalidate();
	}

	private float normalizedToScreen(double normalized) {
		float start = getPaddingLeft() + thumbHalfWidth;
		float span = getWidth() - getPaddingRight() - thumbHalfWidth - start;
		// With width 300, no padding and a 20-pixel thumb, start is 10 and span is 280, so
		// fraction 0.5 lands at x 150.
		return (float)(start + normalized * span);
	}

	private double screenToNormalized(float screenX) {
		float start = getPaddingLeft() + thumbHalfWidth;
		float span = getWidth() - getPaddingRight() - thumbHalfWidth - start;
		// A view no wider than one thumb, or one not yet laid out, has no span; returning 0 avoids
		// dividing by it.
		if (span <= 0) {
			return 0;
		}
		// Touches beyond either end clamp to 0 or 1; with the numbers above, x 80 gives (80 - 10)
		// / 280 = 0.25.
		return clamp((screenX - start) / span);
	}

	private double valueToNormalized(Number value) {
		// Guards the division below; with equal bounds both thumbs sit at the start.
		if (absoluteMax == absoluteMin) {
			return 0;
		}
		// With bounds 0 and 100, the value 150 gives 1 and -5 gives 0.
		return clamp((value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin));
	}

	private static double clamp(double normalized) {
		return Math.max(0, Math.min(1, normalized));
	}

	// Converts back to an Integer, rounded, so a value set as 29.999999F reads back as 30.
	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);

		// The result is an Integer whatever T is; with bounds 0 and 10, fraction 0.25 gives 2.5,
		// which rounds to 3.
		return (T)Integer.valueOf((int)Math.round(v));
	}
}
