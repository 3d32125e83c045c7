/*
 * A custom view that draws a translucent base circle with a smaller knob and turns touches into
 * knob positions. Every touch event first goes to the optional customOnTouchListener; only after
 * enTouchEvent does it move the knob and reach the RudderListener. Drawing is switched on and off
 * by startDraw and stopDraw, and touch handling separately by enTouchEvent and disTouchEvent.
 */
package com.ov.omniwificam.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen joystick: a base and a knob. The knob follows the finger within the base while
 * touch is on, and the listener gets its place in a 200*200 box centred at (100, 100), y down.
 */
public class Joystick extends View {
	private static final int BOX_HALF = 100;

	public interface RudderListener {
		void onSteeringWheelChanged(Point point, int action);
	}

	public interface customOnTouchListener {
		void onTouch(MotionEvent event);
	}

	private RudderListener rudderListener;
	private customOnTouchListener touchListener;
	private boolean drawEnabled = true;
	/**
	 * Off by default, so the knob ignores touches until enTouchEvent is called.
	 */
	private boolean touchEnabled = false;
	private final Point knob = new Point(BOX_HALF, BOX_HALF);
	private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Joystick(Context context, AttributeSet attrs) {
		super(context, attrs);
		basePaint.setColor(Color.argb(120, 128, 128, 128));
		knobPaint.setColor(Color.argb(220, 30, 144, 255));
	}

	public void setRudderListener(RudderListener listener) {
		rudderListener = listener;
	}

	public void customSetOnTouchListener(customOnTouchListener listener) {
		touchListener = listener;
	}

	public void startDraw() {
		drawEnabled = true;
		invalidate();
	}

	public void stopDraw() {
		drawEnabled = false;
		invalidate();
	}

	public void enTouchEvent() {
		touchEnabled = true;
	}

	public void disTouchEvent() {
		touchEnabled = false;
		// Recentres the knob so that the next enable starts from the middle; no listener is
		// called.
		knob.set(BOX_HALF, BOX_HALF);
	}

	/**
	 * Half of the shorter side. Before layout the size is 0, so it falls back to 100 and the
	 * scaling never divides by zero.
	 */
	private float radius() {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		return r > 0 ? r : BOX_HALF;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!drawEnabled)
			return;
		float r = radius();
		// Maps box units to pixels. Example: a 300-pixel view has r = 150 and scale 1.5, so a knob
		// at x = 160 is drawn 90 pixels right of centre.
		float scale = r / BOX_HALF;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, basePaint);
		canvas.drawCircle(getWidth() / 2f + (knob.x - BOX_HALF) * scale,
				getHeight() / 2f + (knob.y - BOX_HALF) * scale, r / 3, knobPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null)
			touchListener.onTouch(event);
		// Returns true even when disabled, so the view keeps receiving the gesture and the custom
		// listener sees every event.
		if (!touchEnabled)
			return true;

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			knob.set(BOX_HALF, BOX_HALF);
			// CANCEL is reported as UP, so listeners only have to handle one kind of release.
			action = MotionEvent.ACTION_UP;
		} else {
			float r = radius();
			// Converts the finger's offset from the view centre into box units. Example: with r =
			// 100, a touch 150 pixels right of centre gives dx = 150 and length 150 > 100, so it
			// is clamped to 100 and the knob sits at (200, 100).
			float dx = (event.getX() - getWidth() / 2f) * BOX_HALF / r;
			float dy = (event.getY() - getHeight() / 2f) * BOX_HALF / r;
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			if (len > BOX_HALF) {
				dx = dx * BOX_HALF / len;
				dy = dy * BOX_HALF / len;
			}
			knob.set(BOX_HALF + Math.round(dx), BOX_HALF + Math.round(dy));
		}
		invalidate();
		if (rudderListener != null)
			rudderListener.onSteeringWheelChanged(new Point(knob), action);
		return true;
	}
}
