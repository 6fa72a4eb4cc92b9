/*
 * Turns touches and motion sensor readings into mouse commands sent through a
 * Controller.CommandSender. render builds two image views, a toggle on the right and a drag pad on
 * the left that is shown only while activated, then announces a ready event; reset and dispose
 * tear them down again. process normalizes each touch to fractions of the pad size, lets two
 * gesture detectors turn taps into activation toggles and left or double clicks, and tracks
 * per-pointer state in touch_states and button_states to swap the drag pad between its normal and
 * pressed images. While activated, processSensorEvent pairs accelerometer and gyroscope samples
 * and logs them.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Command;
import com.synotro.android.controller.Controller;
import com.synotro.android.controller.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.simple.JSONArray;

/**
 * Accelerometer-based mouse.
 */
public class ControllerAccMouse implements Controller.Pad {
	private int width;
	private int height;
	private Controller.CommandSender sender;
	private boolean activated;
	private boolean gyroAvailable;
	private boolean shouldClick;
	private boolean configuring;
	private boolean ready;
	
	private float[] acc;
	private float[] gyro;


	/**
	 * A confirmed single tap toggles activated. Turning on clears any drag state and shows the
	 * drag pad unpressed; turning off hides it. It uses the drag and activate views, so it relies
	 * on render having created them.
	 */
	private GestureDetector activateGesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!activated) {
				activated = true;
				activate.setImageDrawable(bitmaps.get("activate_engaged"));
				dragging = false;
				button_states.remove(App.DRAG[0]);
				drag.setImageDrawable(bitmaps.get("drag"));
                drag.setVisibility(View.VISIBLE);
			} else {
				activated = false;
				activate.setImageDrawable(bitmaps.get("activate"));
				drag.setVisibility(View.GONE);
			}
			return true;
		}
	});
	
	/**
	 * A double tap yields onDoubleTap and not onSingleTapConfirmed, so a double tap sends one
	 * double click rather than a left click as well.
	 */
	private GestureDetector dragGesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			sendLeftClick();
			return true;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			sendDoubleClick();
			return true;
		}
	});
	
	/**
	 * No views are built here; render creates them on first use.
	 */
	public ControllerAccMouse(Controller.CommandSender s) {
		this.sender = s;
		activated = false;
		gyroAvailable = false;
		settings = null;
		configuring = false;
	}
	
	@Override
	public void reset() {
		ready = false;
		cancelKeys();
		touch_states.clear();
		activated = false;
		if (drag != null) {
			App.nullViewDrawable(drag);
			drag = null;
		}
		if (activate != null) {
			App.nullViewDrawable(activate);
			activate = null;
		}
		if (settings != null) {
			App.nullViewDrawable(settings);
			settings = null;
		}
		// Clearing each cached drawable's callback detaches it from the views being dropped.
		Iterator<String> it = bitmaps.keySet().iterator();
		while (it.hasNext()) {
			Drawable d = bitmaps.get(it.next());
			if (d != null) d.setCallback(null);
		}
		bitmaps.clear();
	}


	@Override
	public boolean render(RelativeLayout v, int width, int height,
			JSONArray options) {
		this.width = width;
		this.height = height;
		// ready stays false while views are built so button_pressed and button_released leave the
		// images alone.
		this.ready = false;
		ImageView bg = (ImageView)v.findViewById(R.id.bg);
		bg.setImageResource(R.drawable.pad_background);
		// Views are made only while null, so a later render with a new size keeps the first layout
		// sizes until reset.
		if (drag == null) {
			drag = new ImageView(v.getContext());
			drag.setPadding(1, 1, 1, 1);
			drag.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmaps.put("drag", v.getResources().getDrawable(R.drawable.pad_accmouse_drag));
			bitmaps.put("drag_pressed", v.getResources().getDrawable(R.drawable.pad_accmouse_drag_pressed));
			drag.setImageDrawable(bitmaps.get("drag"));
			// Sizes are fractions of the pad: with 1280 by 720 the drag pad is (int)(1280 *
			// 0.4519906) = 578 wide and (int)(720 * 0.9583333) = 689 high.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * 0.4519906), (int)(height * 0.9583333));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.setMargins(100, 0, 0, 0);
			v.addView(drag, lp);
			drag.setVisibility(View.GONE);
		}
		if (activate == null) {
			activate = new ImageView(v.getContext());
			activate.setPadding(1, 1, 1, 1);
			activate.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmaps.put("activate", v.getResources().getDrawable(R.drawable.pad_accmouse_motion));
			bitmaps.put("activate_engaged", v.getResources().getDrawable(R.drawable.pad_accmouse_motion_engaged));
			activate.setImageDrawable(bitmaps.get("activate"));
			// The toggle has the same height and (int)(1280 * 0.1580796) = 202 pixels of width at
			// 1280.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * 0.1580796), (int)(height * 0.9583333));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(0, 0, 20, 0);
			v.addView(activate, lp);
		}
		this.ready = true;
		// notify ready to the interface
		Command cmd = new Command();
		cmd.op = "EVENT";
		cmd.put("name","ready");
		cmd.put("key", "screen");
		this.sender.send(cmd);
		return true;
	}

	@Override
	public int process(MotionEvent event, boolean stateevents, LinkedList<Command> pads) {
		this.shouldClick = false;
		// Coordinates become fractions, so the hit boxes below hold for any pad size.
		float x = event.getX() / this.width;
		float y = event.getY() / this.height;
		// The toggle box spans x 0.819 to 0.973; when its detector reports the event handled, the
		// state tracking below is skipped.
		if (inBox(x, y, 0.819f, 0.973f, 0.023f, 0.971f) && activateGesture.onTouchEvent(event)) {
			return 0;
		}
		// This box matches the one in locatePress, so clicks are only taken on the drag pad while
		// it is visible.
		if (activated && inBox(x, y, 0.126f, 0.574f, 0.023f, 0.973f) && dragGesture.onTouchEvent(event)) {
			return 0;
		}
			
		// otherwise, standard behavior
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int cnt = event.getPointerCount();
		int rcnt = 0, pcnt = 0;
		// Arrays hold 14 entries but the loop stops at 10 pointers, so the counters stay in range.
		Object[] released = new Object[14];
		Object[] pressed = new Object[14];
		int[] pressedids = new int[14], releasedids = new int[14];
		for (int i = 0; i < cnt && i < 10; i++) {
			int pid;
			switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
				pid = event.getPointerId(i);
				x = event.getX(i) / this.width;
				y = event.getY(i) / this.height;
				String[] buttons = locatePress(x, y);
				if (buttons != null) {
					pressedids[pcnt] = pid;
					pressed[pcnt++] = buttons;
				}
				break;
			
			case MotionEvent.ACTION_POINTER_UP:
				// The lifted pointer comes from the action's index bits; the loop repeats for
				// every pointer, but the remove means only the first pass records it.
				pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				if (touch_states.containsKey(pid)) {
					// add to released buttons
					releasedids[rcnt] = pid;
					released[rcnt++] = touch_states.remove(pid);
				}
				break;
	
			case MotionEvent.ACTION_POINTER_DOWN:
				pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				// Only the pass whose pointer is the new one records a press.
				if (pid != event.getPointerId(i)) break;
				x = event.getX(i) / this.width;
				y = event.getY(i) / this.height;
				buttons = locatePress(x, y);
				if (buttons != null) {
					pressedids[pcnt] = pid;
					pressed[pcnt++] = buttons;
				}
				break;
	
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pid = event.getPointerId(i);
				if (touch_states.containsKey(pid)) {
					// add to released buttons
					releasedids[rcnt] = pid;
					released[rcnt++] = touch_states.remove(pid);
				}
				break;
			
			case MotionEvent.ACTION_MOVE:
				pid = event.getPointerId(i);
				x = event.getX(i) / this.width;
				y = event.getY(i) / this.height;
				buttons = locatePress(x, y);
				if (buttons == null) {
					if (touch_states.containsKey(pid)) {
						// we slid out of all controls, consider the finger is released
						releasedids[rcnt] = pid;
						released[rcnt++] = touch_states.remove(pid);
					}
					// finger slid on neutral zone, ignore
					break;
				}
				if (!touch_states.containsKey(pid)) {
					// put it in pressed buttons
					pressedids[pcnt] = pid;// finger
					pressed[pcnt++] = buttons;
					break;
				} else if (touch_states.get(pid) != buttons) {
					// finger has slid onto another button, release ours and press new
					releasedids[rcnt] = pid;
					released[rcnt++] = touch_states.remove(pid);
					pressedids[pcnt] = pid;
					pressed[pcnt++] = buttons;
				}
				break;

			default:
			}
		} // for pointers handled
		// now compute global status and compare with our previous status to determine press and release events
		HashMap<String, Command> releases = new HashMap<String, Command>(6);
				
		// remove any button present in released from the pressed ones
		for (int i = 0; i < rcnt; i++) {
			// A name is released only if no pointer still in touch_states holds it; with two
			// fingers on the pad, lifting one leaves the name pressed.
			String[] buttons = (String[])released[i];
			for (int j = 0; j < buttons.length; j++) {
				boolean held = false;
				for (String[] down : touch_states.values()) held |= Arrays.asList(down).contains(buttons[j]);
				if (!held) {
					button_released(buttons[j]);
					button_states.remove(buttons[j]);
					dragging = false;
				}
			}
		}
		// first handle pressed status
		for (int i = 0; i < pcnt; i++) {
			int pid = pressedids[i];
			String[] buttons = (String[])pressed[i];
			touch_states.put(pid, buttons);
			for (int j = 0; j < buttons.length; j++) {
				// button is pressed
				String button = buttons[j];
				releases.remove(button);
				if (!button_states.containsKey(button)) {
					button_states.put(button, true);
					shouldClick = true;
					button_pressed(button);
					dragging = true;
				}
			}
		}
		// pads is not changed here, so the result is its size on entry.
		return pads.size();
	}
	
	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}


	boolean inBox(float x, float y, float x1, float x2, float y1, float y2) {
		// Bounds are strict, so a touch exactly on an edge falls outside.
		return x > x1 && x < x2 && y > y1 && y < y2;
	}
	
	String[] locatePress(float x, float y) {
		// While not activated every touch lands in the neutral zone and returns null.
		if (activated && inBox(x, y, 0.126f, 0.574f, 0.023f, 0.973f)) {
			return App.DRAG;
		} 
		return null;
	}

	@Override
	public boolean repeat(LinkedList<Command> keys) {
		// While any finger is held, one Command per pressed name is appended; true means a finger
		// is down even if no names were added.
		if (touch_states.size() > 0) {
			// fill the keys list with the pressed keys
			Iterator<String> it = button_states.keySet().iterator();
			while (it.hasNext()) {
				Command cmd = new Command();
				cmd.put("value", it.next());
				keys.add(cmd);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldClick() {
		return this.shouldClick;
	}

	@Override
	public void dispose() {
		reset();
		sender = null;
	}


	void button_pressed(String button) {
		// The ready check keeps these from touching the drag view before render has built it.
		if (ready) {
			if ("drag".equals(button)) {
				drag.setImageDrawable(bitmaps.get("drag_pressed"));
			}
		}
	}
	
	void button_released(String button) {
		if (ready) {
			if ("drag".equals(button)) {
				drag.setImageDrawable(bitmaps.get("drag"));
			}
		}
	}
	
	void sendDoubleClick() {
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "but");
		m.put("action", "leftdouble");
		// The command is built even with no sender but is sent, and click called, only when one is
		// set.
		if (sender != null) {
			sender.send(m);
			sender.click();
		}
	}

	void sendLeftClick() {
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "but");
		m.put("action", "left");
		if (sender != null) {
			sender.send(m);
			sender.click();
		}
	}
	
	void sendRightClick() {
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "but");
		m.put("action", "right");
		if (sender != null) {
			sender.send(m);
			sender.click();
		}
	}

	@Override
	public void timerCallback(int label, int extra) {
	}
	
	@Override
	public boolean requireSensor(int type) {
		// Magnetic field is accepted here, but processSensorEvent reads only accelerometer and
		// gyroscope events.
		return type == Sensor.TYPE_MAGNETIC_FIELD || type == Sensor.TYPE_ACCELEROMETER || type == Sensor.TYPE_GYROSCOPE;
	}

	/**
	 * These flags pair the latest sample of each sensor; magSet is never set in this class.
	 */
	private boolean accelSet = false, magSet = false, gyroSet = false;
	@Override
	public void processSensorEvent(SensorEvent event) {
		if (activated) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Keeps a reference to the event's values array rather than its own array.
				acc = event.values;
				accelSet = true;
			}
			if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				gyro = event.values;
				gyroSet = true;
			}

			if (gyroSet && accelSet) {
				// Both flags are cleared, so each log line waits for a new sample from both
				// sensors.
				accelSet = gyroSet = false;
				StringBuilder sb = new StringBuilder(30);
				sb.append("-------->");
				for (int i = 0, j = gyro.length; i < j; i++) sb.append("[").append(gyro[i]).append("]");
				for (int i = 0, j = acc.length; i < j; i++) sb.append("[").append(acc[i]).append("]");
				
				Log.v("MOTIONMOUSE", sb.toString());
			}
		}		
	}

	
	/**
	 * Sends a relative motion in x and y, marked instant, and drops it when no sender is set.
	 */
	void sendMouseMove(int deltaX, int deltaY) {
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "mot");
		m.put("x", deltaX);
		m.put("y", deltaY);
		m.instant = true;
		if (sender != null) {
			sender.send(m);
		}
	}

	private boolean dragging;
	private ImageView drag = null;
	private ImageView activate = null;
	private ImageView settings = null;
	
	/**
	 * Names currently pressed; each stored value is true and only the keys are read.
	 */
	private HashMap<String, Boolean> button_states = new HashMap<String, Boolean>(6);
	/**
	 * Pointer id to the button names under that finger, used to detect slides and releases.
	 */
	private HashMap<Integer, String[]> touch_states = new HashMap<Integer, String[]>(6);
	/**
	 * Drawables keyed by the names used in render, cleared with their callbacks in reset.
	 */
	private HashMap<String, Drawable> bitmaps = new HashMap<String, Drawable>(5);
	
	@Override
	public void reconfigure() {
		// configuring is only ever set false in this class.
		this.configuring  = false;
	}
	
	@Override
	public void deactivateSettingsButton() {
	}

	@Override
	public void activateSettingsButton() {
	}
	
	void cancelKeys() {
		// Each held name gets a PAD released command through sender, which is not checked for
		// null, before the map is cleared.
		if (this.button_states.size() == 0) return;
		Iterator<String> it = button_states.keySet().iterator(); 
		while (it.hasNext()) {
			String key = it.next();
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put("value", key);
			cmd.put("state", "released");
			this.sender.send(cmd);
		}
		this.button_states.clear();
	}

	@Override
	public boolean ready() {
		return this.ready;
	}
}
