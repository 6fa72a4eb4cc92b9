/*
 * Draws a two-button gamepad (a directional pad, A, B, start and select) into a RelativeLayout and
 * turns touches on it into Command objects. render must run first: it builds each image view once,
 * caches each view's normal and pressed drawables in bitmaps, and stores the pixel size that
 * process uses to scale touch positions to 0..1. process maps each pointer to a button array
 * through locatePress. It records which pointer holds which array in touch_states and which button
 * names are down in button_states, and queues commands into the caller's list. button_pressed and
 * button_released read button_states to swap drawables, repeat re-emits held buttons, and reset or
 * dispose send releases for held keys before dropping the views.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
import android.hardware.SensorEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

public class Controller2Button implements Controller.Pad {
	/**
	 * Names of the buttons currently down. Only the keys matter, because every check is
	 * containsKey, so each name appears at most once however many pointers hold it.
	 */
	private HashMap<String, Boolean> button_states = new HashMap<String, Boolean>(6);
	/**
	 * Maps a pointer id to the button array that pointer currently holds. Entries are added only
	 * for presses that process accepts, and removed when that pointer lifts, cancels or slides
	 * off.
	 */
	private HashMap<Integer, String[]> touch_states = new HashMap<Integer, String[]>(6);
	
	private Controller.CommandSender sender;
	private ImageView pad         = null;
	private ImageView buttonb     = null;
	private ImageView buttona     = null;
	private ImageView select      = null;
	private ImageView start       = null;
	/**
	 * The gear view is created lazily by activateSettingsButton. configuring stays true after one
	 * tap on the gear, so configure is not called again until reconfigure clears it.
	 */
	private ImageView settings;
	private boolean   configuring;
	
	/**
	 * Pixel size used to turn touch coordinates into fractions of the screen. It must be non-zero
	 * before process runs, or every coordinate becomes infinite or NaN and no box matches.
	 */
	private int width;
	private int height;
	/**
	 * Drawable cache keyed by view name, with a "_pressed" suffix for the pressed image and
	 * "pad_<direction>" for each pad image.
	 */
	private HashMap<String, Drawable> bitmaps = new HashMap<String, Drawable>(20);
	
	public Controller2Button(Controller.CommandSender sender) {
		this.sender = sender;
		settings = null;
		configuring = false;
	}	
	
	/**
	 * ready is cleared first, so button_released calls made later skip the drawable swaps while
	 * the views are being dropped. cancelKeys then sends a release for each held button. Because
	 * every view ends up null, the next render builds them all again.
	 */
	public void reset() {
		ready = false;
		cancelKeys();
		
		if (pad != null) {
			App.nullViewDrawable(pad);
			pad = null;
		}
		
		if (buttona != null) {
			App.nullViewDrawable(buttona);
			buttona = null;
		}
		
		if (buttonb != null) {
			App.nullViewDrawable(buttonb);
			buttonb = null;
		}
		
		if (start != null) {
			App.nullViewDrawable(start);
			start = null;
		}
		
		if (select != null) {
			App.nullViewDrawable(select);
			select = null;
		}
		
		if (settings != null) {
			App.nullViewDrawable(settings);
			settings = null;
		}
		
		Drawable d;
		Iterator<String> it = bitmaps.keySet().iterator();
		while (it.hasNext()) {
			d = bitmaps.get(it.next());
			if (d != null) {
				d.setCallback(null);
			}
		}
		bitmaps.clear();
	}
	
	/**
	 * Each view is built only if its field is null, so a second render without reset keeps the
	 * existing views and only updates width and height. It always ends by sending a "ready" EVENT
	 * and returning true.
	 */
	public boolean render(RelativeLayout v, int width, int height, JSONArray options) {		
		this.width = width;
		this.height = height;
		
		((ImageView)v.findViewById(R.id.bg)).setImageResource(R.drawable.pad_background);
		
		ready = false;
		
		RelativeLayout.LayoutParams lp;
		
		// Left margin that places select to the right of the pad. For example, a width of 854
		// gives (int)(854 * 0.351288) = 299, and 299 - 20 = 279 pixels.
		int margin = ((int)(width * 0.351288)) - 20;
		
		if (select == null) {
			select = new ImageView(v.getContext());		
			select.setPadding(1, 1, 1, 1);
			select.setScaleType(ScaleType.FIT_XY);
			
			bitmaps.put("select", v.getResources().getDrawable(R.drawable.pad_2btn_select));
			bitmaps.put("select_pressed", v.getResources().getDrawable(R.drawable.pad_2btn_select_pressed));
			
			select.setImageDrawable(bitmaps.get("select"));
			
			// Select and start share one size. For example, 854 x 480 gives (int)127.000048 = 127
			// by (int)33.0 = 33 pixels.
			lp = new RelativeLayout.LayoutParams((int)(width * 0.148712), (int)(height * 0.06875));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
			lp.setMargins(margin, 0, 20, 5);
			
			// Start's RIGHT_OF rule refers to select through id 2, and buttonb's LEFT_OF rule
			// refers to buttona through id 4. Changing an id breaks the layout rule that uses it.
			select.setId(2);
			v.addView(select, lp);
		}
		
		
		if (start == null) {
			start = new ImageView(v.getContext());
			start.setPadding(1, 1, 1, 1);
			start.setScaleType(ScaleType.FIT_XY);		
			
			bitmaps.put("start", v.getResources().getDrawable(R.drawable.pad_2btn_start));
			bitmaps.put("start_pressed", v.getResources().getDrawable(R.drawable.pad_2btn_start_pressed));
			
			start.setImageDrawable(bitmaps.get("start"));
			
			lp = new RelativeLayout.LayoutParams((int)(width * 0.148712), (int)(height * 0.06875));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
			lp.addRule(RelativeLayout.RIGHT_OF, 2);
			lp.setMargins(40, 0, 0, 5);
			
			start.setId(1);
			v.addView(start, lp);
		}
		
		
		if (buttona == null) {
			buttona = new ImageView(v.getContext());
			buttona.setPadding(1, 1, 1, 1);
			buttona.setScaleType(ScaleType.FIT_XY);
			
			bitmaps.put("buttona", v.getResources().getDrawable(R.drawable.pad_2btn_a));
			bitmaps.put("buttona_pressed", v.getResources().getDrawable(R.drawable.pad_2btn_a_pressed));
			
			buttona.setImageDrawable(bitmaps.get("buttona"));
			
			lp = new RelativeLayout.LayoutParams((int)(width * 0.218969), (int)(height * 0.69375));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(0, 0, 20, 0);
			
			buttona.setId(4);
			v.addView(buttona, lp);
		}			
		
		if (buttonb == null) {
			buttonb = new ImageView(v.getContext());
			buttonb.setPadding(1, 1, 1, 1);
			buttonb.setScaleType(ScaleType.FIT_XY);		
			
			bitmaps.put("buttonb", v.getResources().getDrawable(R.drawable.pad_2btn_b));
			bitmaps.put("buttonb_pressed", v.getResources().getDrawable(R.drawable.pad_2btn_b_pressed));
			
			buttonb.setImageDrawable(bitmaps.get("buttonb"));
			
			lp = new RelativeLayout.LayoutParams((int)(width * 0.218969), (int)(height * 0.69375));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.LEFT_OF, 4);
			lp.setMargins(0, 0, 5, 0);
			
			buttonb.setId(5);
			v.addView(buttonb, lp);
		}	
		
		
		if (pad == null) {
			pad = new ImageView(v.getContext());
			pad.setPadding(1, 1, 1, 1);
			pad.setScaleType(ScaleType.FIT_XY);
			
			bitmaps.put("pad", v.getResources().getDrawable(R.drawable.pad_default));
			bitmaps.put("pad_up", v.getResources().getDrawable(R.drawable.pad_up));
			bitmaps.put("pad_down", v.getResources().getDrawable(R.drawable.pad_down));
			bitmaps.put("pad_left", v.getResources().getDrawable(R.drawable.pad_left));
			bitmaps.put("pad_right", v.getResources().getDrawable(R.drawable.pad_right));
			bitmaps.put("pad_down_left", v.getResources().getDrawable(R.drawable.pad_down_left)); // down left
			bitmaps.put("pad_down_right", v.getResources().getDrawable(R.drawable.pad_down_right));
			bitmaps.put("pad_up_right", v.getResources().getDrawable(R.drawable.pad_up_right));
			bitmaps.put("pad_up_left", v.getResources().getDrawable(R.drawable.pad_up_left));
			
			pad.setImageDrawable(bitmaps.get("pad"));
			
			lp = new RelativeLayout.LayoutParams((int)(width * 0.4590164), (int)(height * 0.8167));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.setMargins((int)(width * 0.03), 0, 0, 0);
			
			v.addView(pad, lp);
		}
		
		ready = true;
		
		// The ready event goes out through sender right away, not through a caller's queue.
		Command cmd = new Command();
		cmd.op = "EVENT";
		cmd.put("name", "ready");
		cmd.put("key", "screen");
		
		sender.send(cmd);
		
		return true;
	}
	
	
	/**
	 * Returns the size of pads after appending. That count includes any commands already in the
	 * list before the call. shouldClick is cleared here, so it only reflects the most recent
	 * event.
	 */
	public int process(MotionEvent event, boolean stateevents, LinkedList<Command> pads) {
		shouldClick = false;
		
		int action     = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int cnt        = event.getPointerCount();
		int pcnt       = 0;
		int rcnt       = 0;
		int pid;
		String[] buttons;
		
		// The loop stops at 10 pointers. In one event a pointer adds at most one press and one
		// release, so 14 slots are more than enough.
		Object[] released = new Object[14];
		Object[] pressed  = new Object[14];
		
		int[] pressedids  = new int[14];
		int[] releasedids = new int[14];
		
		for (int i = 0; i < cnt && i < 10; ++i) {
			switch (actionCode) {
				case MotionEvent.ACTION_DOWN: {
					pid = event.getPointerId(i);
					// Positions become fractions of the view. For example, x = 427 on a width of
					// 854 gives 0.5.
					float x = event.getX(i) / width;
					float y = event.getY(i) / height;
					
					buttons = locatePress(x, y);
					
					if (buttons != null) {
						pressedids[pcnt] = pid;
						pressed[pcnt] = buttons;
						++pcnt;
					}			
				}
				break;
				case MotionEvent.ACTION_POINTER_DOWN: {
					// The pointer index is taken from the action bits. Every other pointer in the
					// loop is skipped by comparing ids, so only the finger that just went down is
					// considered.
					pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
					if (pid != event.getPointerId(i)) break;
					float x = event.getX(i) / width;
					float y = event.getY(i) / height;
					
					buttons = locatePress(x, y);
					
					if (buttons != null) {
						pressedids[pcnt] = pid;
						pressed[pcnt] = buttons;
						++pcnt;
					}			
				}
				break;
				// On a full lift or a cancel, every pointer still tracked is released.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					pid = event.getPointerId(i);
					
					if (touch_states.containsKey(pid)) {
						releasedids[rcnt] = pid;
						released[rcnt] = touch_states.remove(pid);
						++rcnt;
					}
				}
				break;
				case MotionEvent.ACTION_POINTER_UP: {
					// This id comes from the action, not from i, so every pass checks the same
					// pointer. It is released only once because the first pass removes it from
					// touch_states.
					pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
					
					if (touch_states.containsKey(pid)) {
						releasedids[rcnt] = pid;
						released[rcnt] = touch_states.remove(pid);
						++rcnt;
					}
				}
				break;
				case MotionEvent.ACTION_MOVE: {
					pid = event.getPointerId(i);
					float x = event.getX(i) / width;
					float y = event.getY(i) / height;
					
					buttons = locatePress(x, y);
					
					if (buttons != null) {
						if (!touch_states.containsKey(pid)) {
							pressedids[pcnt] = pid;
							pressed[pcnt] = buttons;
							++pcnt;
						}
						else if (touch_states.get(pid) != buttons) {
							// pointer slid onto another button: release the old one, press the new one
							releasedids[rcnt] = pid;
							released[rcnt] = touch_states.remove(pid);
							++rcnt;
							
							pressedids[pcnt] = pid;
							pressed[pcnt] = buttons;
							++pcnt;
						}
					}
					else if (touch_states.containsKey(pid)) {
						releasedids[rcnt] = pid;
						released[rcnt] = touch_states.remove(pid);
						++rcnt;
					}
				}
				break;
			}
		}
		
		// Releases are keyed by button name, so a name released by several pointers is sent once.
		// A name still held by another tracked pointer is skipped at the inner check.
		HashMap<String, Command> releases =  new HashMap<String, Command>(6);
		Command cmd;
		if (rcnt > 0) {
			for (int i = 0; i < rcnt; ++i) {
				buttons = (String[])released[i];
				for (int j = 0; j < buttons.length; ++j) {
					boolean held = false;
					for (String[] down : touch_states.values()) if (Arrays.asList(down).contains(buttons[j])) held = true;
					if (held == false) {
						cmd = new Command();
						cmd.put("value", buttons[j]);
						cmd.put("state", "released");
						
						releases.put(buttons[j], cmd);
					}
				}
			}
		}
		
		for (int i = 0; i < pcnt; ++i) {
			pid     = pressedids[i];
			buttons = (String[])pressed[i];
			
			touch_states.put(pid, buttons);
			
			for (int j = 0; j < buttons.length; ++j) {
				String button = buttons[j];
				
				// A button pressed in this same event cancels its pending release. When a pointer
				// slides between arrays that share a name, that name stays down without a release
				// and press.
				releases.remove(button);
				
				// In state mode, a command goes out only the first time a name goes down.
				// Otherwise every press, even of a held button, queues a value-only command, but
				// the drawable changes only on the first press.
				if (stateevents) {
					if (!button_states.containsKey(button)) {
						// The name is recorded before button_pressed runs, although that method
						// only looks at the other directions.
						button_states.put(button, true);
						
						shouldClick = true;
						
						cmd = new Command();
						cmd.put("value", button);
						cmd.put("state", "pressed");
						
						pads.add(cmd);
						
						button_pressed(button);
					}
				}
				else {
					cmd = new Command();
					cmd.put("value", button);
					
					pads.add(cmd);
					
					shouldClick = true;
					
					if (!button_states.containsKey(button)) {
						button_states.put(button, true);
						button_pressed(button);
					}
				}
			}
		}
		
		if (releases.size() > 0) {
			String rel;
			Iterator<String> it = releases.keySet().iterator();
			while (it.hasNext()) {
				rel = it.next();
				// Releases are sent in state mode only. addFirst puts every release ahead of the
				// presses already queued, so the receiver drops old keys before taking new ones.
				if (stateevents) {
					pads.addFirst(releases.get(rel));
				}
				
				// The name is removed before button_released runs, so the pad image is chosen from
				// the directions that remain.
				button_states.remove(rel);
				button_released(rel);
			}
			releases.clear();
		}

		return pads.size();
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * The bounds are exclusive, so a touch exactly on an edge matches neither box.
	 */
	boolean inBox(float x, float y, float x1, float x2, float y1, float y2) {
		return (x > x1) && (x < x2) && (y > y1) && (y < y2);
	}
	
	/**
	 * Boxes are tested in order and the first match wins, with the diagonals tested before the
	 * four single directions. For example, (0.25, 0.2) is outside every diagonal box but inside
	 * the up box, so App.UP is returned. A tap on the visible gear returns null, so it never
	 * counts as a button.
	 */
	String[] locatePress(float x, float y) {
		if ((settings != null) && (settings.getVisibility() == View.VISIBLE) && inBox(x, y, 0.950f, 0.996f, 0.006f, 0.085f)) { // Settings
			if (!configuring) {
				configuring = true;
				
				sender.configure(this);
			}
			return null;
		}
		if (inBox(x, y, 0.050f, 0.170f, 0.090f, 0.308f)) return App.UP_LEFT;    // Up Left Quarter
		if (inBox(x, y, 0.336f, 0.473f, 0.096f, 0.327f)) return App.UP_RIGHT;   // Up Right Quarter
		if (inBox(x, y, 0.041f, 0.178f, 0.635f, 0.879f)) return App.DOWN_LEFT;  // Down Left Quarter
		if (inBox(x, y, 0.333f, 0.477f, 0.627f, 0.883f)) return App.DOWN_RIGHT; // Down Right Quarter
		if (inBox(x, y, 0.175f, 0.326f, 0.102f, 0.296f)) return App.UP;         // Up
		if (inBox(x, y, 0.174f, 0.325f, 0.696f, 0.892f)) return App.DOWN;       // Down
		if (inBox(x, y, 0.014f, 0.123f, 0.375f, 0.627f)) return App.LEFT;       // Left
		if (inBox(x, y, 0.365f, 0.484f, 0.373f, 0.623f)) return App.RIGHT;      // Right
		if (inBox(x, y, 0.533f, 0.683f, 0.923f, 0.985f)) return App.START;      // Start
		if (inBox(x, y, 0.757f, 0.974f, 0.154f, 0.842f)) return App.A;          // A
		if (inBox(x, y, 0.533f, 0.748f, 0.154f, 0.842f)) return App.B;          // B
		if (inBox(x, y, 0.327f, 0.471f, 0.923f, 0.985f)) return App.SELECT;     // Select

		return null;
	}

	/**
	 * Queues a value-only command for every held name, but only while some pointer is tracked.
	 * Returns true whenever touch_states is non-empty.
	 */
	public boolean repeat(LinkedList<Command> keys) {
		// Repeat all buttons that are set
		if (touch_states.size() > 0) {
			Command cmd;
			Iterator<String> it = button_states.keySet().iterator();
			
			while (it.hasNext()) {
				cmd = new Command();
				cmd.put("value", it.next());
				keys.add(cmd);
			}
		
			return true;
		}
		
		return false;
	}
	
	private boolean ready;
	private boolean shouldClick;
	/**
	 * Reports whether the last process call queued any press.
	 */
	public boolean shouldClick() { return shouldClick; }
	public boolean ready() { return ready; }
	
	public void dispose() {
		// reset runs before sender is cleared because cancelKeys sends through sender.
		reset();
		sender = null;
	}
	
	/**
	 * Does nothing unless render has finished. Each direction picks a diagonal image when a
	 * crossing direction is already down. For example, with right held, pressing up shows
	 * pad_up_right. The up and down checks look at right before left.
	 */
	void button_pressed(String button) {
		if (ready) {
			if ("a".equals(button)) {
				buttona.setImageDrawable(bitmaps.get("buttona_pressed"));
			}
			else if ("b".equals(button)) {
				buttonb.setImageDrawable(bitmaps.get("buttonb_pressed"));
			}		
			else if ("start".equals(button)) {
				start.setImageDrawable(bitmaps.get("start_pressed"));
			}
			else if ("select".equals(button)) {
				select.setImageDrawable(bitmaps.get("select_pressed"));
			}	
			else if ("up".equals(button)) {
				if (button_states.containsKey("right")) {
					pad.setImageDrawable(bitmaps.get("pad_up_right"));
				}
				else if (button_states.containsKey("left")) {
					pad.setImageDrawable(bitmaps.get("pad_up_left"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad_up"));
				}
			}
			else if ("down".equals(button)) {
				if (button_states.containsKey("right")) {
					pad.setImageDrawable(bitmaps.get("pad_down_right"));
				}
				else if (button_states.containsKey("left")) {
					pad.setImageDrawable(bitmaps.get("pad_down_left"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad_down"));
				}
			}
			else if ("right".equals(button)) {
				if (button_states.containsKey("up")) {
					pad.setImageDrawable(bitmaps.get("pad_up_right"));
				}
				else if (button_states.containsKey("down")) {
					pad.setImageDrawable(bitmaps.get("pad_down_right"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad_right"));
				}
			}
			else if ("left".equals(button)) {
				if (button_states.containsKey("up")) {
					pad.setImageDrawable(bitmaps.get("pad_up_left"));
				}
				else if (button_states.containsKey("down")) {
					pad.setImageDrawable(bitmaps.get("pad_down_left"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad_left"));
				}
			}
		}
	}
	
	/**
	 * Shows whichever crossing direction is still held. For example, with up and right held,
	 * releasing up leaves "right" in button_states and shows pad_right. With nothing else held, it
	 * shows the plain pad.
	 */
	void button_released(String button) {
		if (ready) {
			if ("a".equals(button)) {
				buttona.setImageDrawable(bitmaps.get("buttona"));
			}
			else if ("b".equals(button)) {
				buttonb.setImageDrawable(bitmaps.get("buttonb"));
			}
			else if ("start".equals(button)) {
				start.setImageDrawable(bitmaps.get("start"));
			}
			else if ("select".equals(button)) {
				select.setImageDrawable(bitmaps.get("select"));
			}
			else if ("up".equals(button)) {
				if (button_states.containsKey("right")) {
					pad.setImageDrawable(bitmaps.get("pad_right"));
				}
				else if (button_states.containsKey("left")) {
					pad.setImageDrawable(bitmaps.get("pad_left"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad"));
				}
			}
			else if ("down".equals(button)) {
				if (button_states.containsKey("right")) {
					pad.setImageDrawable(bitmaps.get("pad_right"));
				}
				else if (button_states.containsKey("left")) {
					pad.setImageDrawable(bitmaps.get("pad_left"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad"));
				}
			}
			else if ("right".equals(button)) {
				if (button_states.containsKey("up")) {
					pad.setImageDrawable(bitmaps.get("pad_up"));
				}
				else if (button_states.containsKey("down")) {
					pad.setImageDrawable(bitmaps.get("pad_down"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad"));
				}
			}
			else if ("left".equals(button)) {
				if (button_states.containsKey("up")) {
					pad.setImageDrawable(bitmaps.get("pad_up"));
				}
				else if (button_states.containsKey("down")) {
					pad.setImageDrawable(bitmaps.get("pad_down"));
				}
				else {
					pad.setImageDrawable(bitmaps.get("pad"));
				}
			}
		}
	}

	@Override
	public void processSensorEvent(SensorEvent event) {
		// We don't support sensors in this controller type
	}

	public boolean requireSensor(int type) {
		// We don't support sensors in this controller type
		return false;
	}

	public void timerCallback(int label, int extra) {
		// We don't register any timer callback in this controller type
	}

	public void reconfigure() {
		// Lets the next tap on the gear call sender.configure again.
		configuring = false;
	}

	public void deactivateSettingsButton() {
		if (settings != null) {
			settings.setVisibility(View.GONE);
		}
	}
	
	public void activateSettingsButton() {
		if (settings == null) {
			// The gear is added to the parent of start, so render must have run first or start is
			// null.
			RelativeLayout v = (RelativeLayout)start.getParent();
			settings = new ImageView(v.getContext());
			settings.setPadding(1, 1, 1, 1);
			settings.setScaleType(ScaleType.FIT_XY);
			settings.setImageDrawable(v.getResources().getDrawable(R.drawable.icon_gear));
			
			// The gear has a fixed size of 36 by 36 pixels, while its hit box in locatePress is a
			// fixed fraction of the screen.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(36, 36);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(0, 2, 2, 0);
			
			v.addView(settings, lp);
		}
		else {
			settings.setVisibility(View.VISIBLE);
		}
	}
	
	void cancelKeys() {
		String key;
		// Each held name gets a "PAD" release sent straight through sender rather than queued.
		// touch_states is left as it is; only button_states is cleared.
		if (button_states.size() == 0) return;
		
		Iterator<String> it = button_states.keySet().iterator();
		while (it.hasNext()) {
			key = it.next();
			
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put("value", key);
			cmd.put("state", "released");
			
			sender.send(cmd);
		}
		
		button_states.clear();
	}
}
