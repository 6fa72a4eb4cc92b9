/*
 * Turns touches on four on-screen buttons, plus accelerometer tilt, into Command objects for a
 * Controller.CommandSender. process() maps each pointer to a button through locatePress and
 * records which finger is on which button in touch_states. It adds press and release commands to
 * the caller's list, while button_states holds every key currently down, whether from touch or
 * tilt. processSensorEvent sends tilt presses straight through the sender and starts sender
 * timers; timerCallback then releases and re-presses the key at an interval that getRateInterval*
 * picks from how far the device is tilted. render must finish before button images can change, and
 * reset/dispose release held keys and drop the views.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.MotionEvent;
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

public class ControllerTilt implements Controller.Pad {
	
	private final static boolean DBG = false;
	private final static boolean DBG2 = false;
	
	private Controller.CommandSender sender;
	private ImageView select, start;
	private ImageView buttona;
	private ImageView buttonb;
	private ImageView settings;
	private int width, height;
	/**
	 * Names of every key currently held, from touches and from tilt alike; only the presence of a
	 * key matters, since the value is always true. cancelKeys releases all of them and repeat
	 * re-sends all of them.
	 */
	private HashMap<String, Boolean> button_states = new HashMap<String, Boolean>(6);
	// record touch_id, button pressed by finger
	private HashMap<Integer, String[]> touch_states = new HashMap<Integer, String[]>(6);
	/**
	 * Set only when the current process() call recorded a press; cleared at the start of each
	 * call.
	 */
	private boolean shouldClick;
	/**
	 * True from the end of render until the next reset; button_pressed/button_released do nothing
	 * while it is false.
	 */
	private boolean ready;
	
	/**
	 * Stops locatePress from calling sender.configure again while settings are open; reconfigure
	 * clears it.
	 */
	private boolean configuring;
	/**
	 * Normal and "_pressed" drawables keyed by button name, filled in render and swapped by
	 * button_pressed/button_released.
	 */
	private HashMap<String, Drawable> bitmaps = new HashMap<String, Drawable>(20);
	
	/**
	 * True after timerCallback has released a tilt key and scheduled its re-press, so the key is
	 * in its gap; processSensorEvent only retimes the gap while this holds.
	 */
	private boolean waitingUD, waitingLR;
	/**
	 * True while a tilt axis has a press started and its timer chain running; cancelUD/cancelLR
	 * clear it.
	 */
	private boolean pendingUD, pendingLR;
	/**
	 * Latest raw reading for each axis: lastY holds values[1] (left/right) and lastZ holds
	 * values[2] (up/down). timerCallback uses them to choose the next interval.
	 */
	private float lastZ, lastY;
	/**
	 * Time at which the current release gap began, used to work out how much of a retimed gap is
	 * left.
	 */
	private long lastUDtime, lastLRtime;
	/**
	 * Interval last scheduled, so a sensor event restarts the timer only when the tilt has moved
	 * into a different band.
	 */
	private long lastUDrate, lastLRrate;
	/**
	 * Labels pick which axis's timer a call refers to, and extras tell timerCallback which
	 * direction to re-press; a label and an extra may share a number because they are compared
	 * separately.
	 */
	private final static int TICK_LABEL_LR = 1;
	private final static int TICK_EXTRA_LEFT = 1, TICK_EXTRA_RIGHT = 2;
	private final static int TICK_LABEL_UD = 2;
	private final static int TICK_EXTRA_UP = 3, TICK_EXTRA_DOWN = 4;
	
	/**
	 * Readings are in m/s², where gravity is about 9.8; an event whose values[2] reaches this
	 * magnitude is ignored entirely.
	 */
	private static final float LIMIT_UD = 9.8f;
	private static final float LIMIT_LR = 9.8f;
	public static final float LIMIT = 9.8f;
	/**
	 * Level defaults are fractions of the span between the dead zone and LIMIT_UD, not raw
	 * readings.
	 */
	public static final float DEFAULT_LEVEL1 = 0.25f;
	public static final float DEFAULT_LEVEL2 = 0.375f;
	public static final float DEFAULT_DEADZONE = 0.4f;
	public static final float DEFAULT_DEADZONE_REGION = 5f; // equivalent to 2f real
	
	/**
	 * Raw-reading thresholds. With the constructor defaults, DEAD_ZONE is 2, LEVEL1 is 2 + 0.25 ×
	 * 7.8 = 3.95 and LEVEL2 is 2 + 0.375 × 7.8 = 4.925.
	 */
	private float DEAD_ZONE;
	private float LEVEL2;
	private float LEVEL1;
	
	public ControllerTilt(Controller.CommandSender sender) {
		this.sender = sender;
		lastY = 0.0f;
		lastZ = 0.0f;
		pendingLR = pendingUD = false;
		waitingUD = waitingLR = false;
		configuring = false;
		DEAD_ZONE = 2;
		LEVEL1 = (DEAD_ZONE + DEFAULT_LEVEL1*(LIMIT_UD - DEAD_ZONE));
		LEVEL2 = (DEAD_ZONE + DEFAULT_LEVEL2*(LIMIT_UD - DEAD_ZONE));
		// Replaces the defaults above only when all three stored settings are present and parse.
		reconfigure();
	}
	
	@Override
	public void reset() {
		ready = false;
		cancelUD();
		cancelLR();
		cancelKeys();
		touch_states.clear();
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
		for (String key : bitmaps.keySet()) {
			Drawable drawable = bitmaps.get(key);
			// Detaches each drawable from its view callback before the map is emptied.
			if (drawable != null) drawable.setCallback(null);
		}
		bitmaps.clear();
	}	
	
	@Override
	public boolean render(RelativeLayout v, int width, int height, JSONArray options) {
		this.width = width;
		this.height = height;
		((ImageView)v.findViewById(R.id.bg)).setImageResource(R.drawable.pad_background);
		ready = false;
		
		int margin;
		// For a width of 854 this gives (int)299.99 - 20 = 279 px, and the select button is
		// (int)127.00 = 127 px wide. Start then sits 40 px to the right of select, at about
		// 0.52–0.67 of the width, close to the hit boxes in locatePress.
		margin = (int)(width*0.351288) - 20;
		if (select == null) {
			select = new ImageView(v.getContext());
			select.setPadding(1,1,1,1);
			select.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmaps.put("select", v.getResources().getDrawable(R.drawable.pad_tilt_select));
			bitmaps.put("select_pressed", v.getResources().getDrawable(R.drawable.pad_tilt_select_pressed));
			select.setImageDrawable(bitmaps.get("select"));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width*0.148712), (int)(height*0.06875));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.setMargins(margin, 0, 20, 5);
			// Start is laid out RIGHT_OF this id, so the two numbers must stay paired.
			select.setId(2);
			v.addView(select, lp);
		}
		
		if (start == null) {
			start = new ImageView(v.getContext());
			start.setPadding(1,1,1,1);
			start.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmaps.put("start", v.getResources().getDrawable(R.drawable.pad_tilt_start));
			bitmaps.put("start_pressed", v.getResources().getDrawable(R.drawable.pad_tilt_start_pressed));
			start.setImageDrawable(bitmaps.get("start"));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width*0.148712), (int)(height*0.06875));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.RIGHT_OF, 2);
			lp.setMargins(40, 0, 0, 5);
			start.setId(1);
			v.addView(start, lp);
		}
		
		if (buttona == null) {
			buttona = new ImageView(v.getContext());
			buttona.setPadding(1,1,1,1);
			buttona.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmaps.put("buttona", v.getResources().getDrawable(R.drawable.pad_tilt_a));
		    bitmaps.put("buttona_pressed", v.getResources().getDrawable(R.drawable.pad_tilt_a_pressed));
		    buttona.setImageDrawable(bitmaps.get("buttona"));
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width*0.4297423), (int)(height*0.7645833));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    lp.setMargins(20,0,0,0);
		    v.addView(buttona, lp);
	    }
		
		if (buttonb == null) {
			buttonb = new ImageView(v.getContext());
			buttonb.setPadding(1,1,1,1);
			buttonb.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmaps.put("buttonb", v.getResources().getDrawable(R.drawable.pad_tilt_b));
		    bitmaps.put("buttonb_pressed", v.getResources().getDrawable(R.drawable.pad_tilt_b_pressed));
		    buttonb.setImageDrawable(bitmaps.get("buttonb"));
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width*0.4297423), (int)(height*0.7645833));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);			
		    lp.setMargins(0,0,20,0);
			v.addView(buttonb, lp);
		}
		
		if (settings == null) {
			settings = new ImageView(v.getContext());
			settings.setPadding(1,1,1,1);
			settings.setScaleType(ImageView.ScaleType.FIT_XY);
			settings.setImageDrawable(v.getResources().getDrawable(R.drawable.icon_gear));
		    // A fixed 36 × 36 px, unlike the other buttons, which scale with the screen; its hit
		    // box in locatePress is still given as a fraction.
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(36,36);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    lp.setMargins(0,2,2,0);
			v.addView(settings, lp);
		}
		
		// Set only after every view exists, because button_pressed/button_released use the views
		// without null checks.
		ready = true;
		Command cmd = new Command();
		cmd.op = "EVENT";
		cmd.put("name","ready");
		cmd.put("key","screen");
		sender.send(cmd);

		return true;
	}
	
	@Override
	public int process(MotionEvent event, boolean stateevents, LinkedList<Command> pads) {
		shouldClick = false;
		
		// Process incoming events
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int cnt = event.getPointerCount();
		int pcnt=0, rcnt=0;
		// The loop stops at 10 pointers, and each pointer adds at most one entry to each array, so
		// 14 slots cannot overflow.
		Object[] released = new Object[14];
		Object[] pressed = new Object[14];
		int[] pressedids = new int[14];
		int[] releasedids = new int[14];
		String[] buttons = null;
		int pid,i,j;
		float x,y;
		
		// For ACTION_UP and ACTION_CANCEL every pointer still in touch_states is released; for the
		// POINTER_ actions only the pointer named in the action bits is handled.
		for (i=0; i<cnt && i<10; i++) {
			switch (actionCode) {
				case MotionEvent.ACTION_DOWN:
					// Starting to touch FIRST screen pad
					pid = event.getPointerId(i);
					x = event.getX(i)/this.width;
					y = event.getY(i)/this.height;
					buttons = locatePress(x,y);
					if (buttons!=null) {
						pressedids[pcnt] = pid;
						pressed[pcnt] = buttons;
						pcnt++;
					} 
					break;
				case MotionEvent.ACTION_MOVE:
					// Moving finger on the pad(s)
					pid = event.getPointerId(i);
					x = event.getX(i)/this.width;
					y = event.getY(i)/this.height;
					buttons = locatePress(x,y);
					if (buttons!=null) {
						// A finger that slides from empty space onto a pad counts as a new press.
						if (touch_states.containsKey(pid)==false) {
							pressedids[pcnt] = pid;
							pressed[pcnt] = buttons;
							pcnt++;
						} else {
							// Compares array identity; locatePress returns the shared App arrays,
							// so staying on the same pad gives the same reference and produces
							// nothing.
							if (touch_states.get(pid)!=buttons) {
								// finger slid from one pad onto a different one
								releasedids[rcnt] = pid;
								released[rcnt] = touch_states.remove(pid);
								rcnt++;
								pressedids[pcnt] = pid;
								pressed[pcnt] = buttons;
								pcnt++;
							}
						}
					} 
					else if (touch_states.containsKey(pid)) {
						releasedids[rcnt] = pid;
						released[rcnt] = touch_states.remove(pid);
						rcnt++;
					}
							
					break;
				case MotionEvent.ACTION_UP:
					// Stopping using screen pads
				case MotionEvent.ACTION_CANCEL:
					pid = event.getPointerId(i);
					if (touch_states.containsKey(pid)) {
						releasedids[rcnt] = pid;
						released[rcnt] = touch_states.remove(pid);
						rcnt++;
					}
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					// The action bits give the pointer index, and pid becomes that pointer's id;
					// the check below lets only the loop pass for that pointer record the press.
					pid = event.getPointerId( (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
					if (pid != event.getPointerId(i)) break;
					x = event.getX(i)/this.width;
					y = event.getY(i)/this.height;
					buttons = locatePress(x,y);
					if (buttons!=null) {
						pressedids[pcnt] = pid;
						pressed[pcnt] = buttons;
						pcnt++;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Independent of i, but the first pass removes the pointer from touch_states,
					// so later passes find nothing and it is released at most once.
					pid = event.getPointerId( (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
					if (touch_states.containsKey(pid)) {
						releasedids[rcnt] = pid;
						released[rcnt] = touch_states.remove(pid);
						rcnt++;
					}
					break;
			}
		}

		// Keyed by button name, so two fingers leaving the same button in one event give a single
		// release.
		HashMap<String,Command> releases = new HashMap<String,Command>(6);
		// Process key release events
		if (rcnt > 0) {
			String[] rdbtns;
			for (i=0; i<rcnt; i++) {
				rdbtns = (String[])released[i];
				for (j=0; j<rdbtns.length; j++) {
					boolean held = false;
					// touch_states no longer holds the fingers released in this event, so only
					// fingers that remain down keep a button held.
					for (String[] down : touch_states.values()) {
						if (Arrays.asList(down).contains(rdbtns[j])) held = true;
					}
					if (held) {
						// another finger is still down on this button
						continue;
					}
					
					Command cmd = new Command();
					cmd.put("value", rdbtns[j]);
					cmd.put("state", "released");
					releases.put(rdbtns[j],cmd);
				}
			}
		}
		
		String pbtn;
		String[] pdbtns;
		// Process key press events
		for (i=0; i<pcnt; i++) {
			pid = pressedids[i];
			pdbtns = (String[])(pressed[i]);
			touch_states.put(pid, pdbtns);
			for (j=0; j<pdbtns.length; j++) {
				pbtn = pdbtns[j];
				// A button released and pressed again within one event, for example by a finger
				// sliding from one half of it to the other, produces no release.
				releases.remove(pbtn);
				
				// In state mode a "pressed" command is sent only when the button enters
				// button_states, so a second finger on a held button adds nothing. Otherwise, a
				// value-only command is added for every recorded press.
				if (stateevents) {
					if (button_states.containsKey(pbtn)==false) {
						button_states.put(pbtn, true);
						
						shouldClick = true;
						Command cmd = new Command();
						cmd.put("value", pbtn);
						cmd.put("state", "pressed");
						pads.add(cmd);
						button_pressed(pbtn);
					}
				} else {
					Command cmd = new Command();
					cmd.put("value", pbtn);
					pads.add(cmd);
					shouldClick = true;
					if (button_states.containsKey(pbtn)==false) {
						button_states.put(pbtn, true);
						button_pressed(pbtn);
					}
						
				}
			}
		}
		
		if (releases.size() > 0) {
            String rel;
            for (Iterator<String> it = releases.keySet().iterator(); it.hasNext(); ) {
            	rel = it.next();
                // Releases are sent in state mode only; addFirst puts them ahead of this event's
                // presses in pads.
                if (stateevents) pads.addFirst(releases.get(rel));
                // Done in both modes, so a button released in repeat mode can be pressed again and
                // repeat() stops sending it.
                button_states.remove(rel);
                
                button_released(rel);
            }
            releases.clear();
        }
		
		return pads.size();
	}
	
	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * The x range is x1..x2 and the y range is y1..y2. Bounds are exclusive, so a touch exactly on
	 * an edge misses.
	 */
	boolean inBox(float x, float y, float x1, float x2, float y1, float y2) {
		return ((x>x1) && (x<x2) && (y>y1) && (y<y2));
	}
	
	/**
	 * x and y are fractions of the view size, and the boxes are checked in order, so the first
	 * match wins. For example, (0.2, 0.5) falls inside x 0.061–0.416 and y 0.154–0.850 and returns
	 * App.A. The settings box returns null, so that touch is never tracked; it also fires during
	 * ACTION_MOVE, so sliding onto the gear opens settings.
	 */
	String[] locatePress(float x, float y) {
		String[] touchvalue;
		if (inBox(x,y,0.533f,0.683f,0.923f,0.985f)) {
			touchvalue = App.START;
		} else if (inBox(x,y,0.327f,0.471f,0.923f,0.985f)) {
			touchvalue = App.SELECT;
		} else if (inBox(x,y,0.061f,0.416f,0.154f,0.850f)) {
			touchvalue = App.A;
		} else if (inBox(x,y,0.584f,0.939f,0.154f,0.850f)) {
			touchvalue = App.B;
		} else if (inBox(x,y,0.95f,0.996f,0.006f,0.085f)) {
			// Settings
			if (!configuring) {
				configuring = true;
				sender.configure(this);
			}
			touchvalue = null;
		} else touchvalue = null;
		return touchvalue;
	}

	@Override
	public boolean repeat(LinkedList<Command> keys) {
		if (touch_states.size() <= 0) {			
			return false;
		}
		String stuck;
		Command cmd;
		for (Iterator<String> it = button_states.keySet().iterator(); it.hasNext(); ) {
			stuck = it.next();
            cmd = new Command();
        	cmd.put("value", stuck);
            keys.add(cmd);
        }
		return true;
	}
	
	@Override
	public boolean shouldClick() {
		return shouldClick;
	}

	@Override
	public void dispose() {
		// reset still needs sender for its release commands, so sender is nulled only afterwards;
		// the null then makes processSensorEvent and reconfigure return early.
		reset();
		sender = null;
	}
	
	/**
	 * Only these four names change an image, and any other name is ignored. The views are non-null
	 * whenever ready is true, because render creates them before setting it.
	 */
	void button_pressed(String pressed) {
		if (!ready) return;
		if ("a".equals(pressed)) {
			buttona.setImageDrawable(bitmaps.get("buttona_pressed"));
		} else if ("b".equals(pressed)) {
			buttonb.setImageDrawable(bitmaps.get("buttonb_pressed"));
		} else if ("start".equals(pressed)) {
			start.setImageDrawable(bitmaps.get("start_pressed"));
		} else if ("select".equals(pressed)) {
			select.setImageDrawable(bitmaps.get("select_pressed"));
		}		
	}
	
	void button_released(String released) {
		if (!ready) return;
		if ("a".equals(released)) {
			buttona.setImageDrawable(bitmaps.get("buttona"));
		} else if ("start".equals(released)) {
			start.setImageDrawable(bitmaps.get("start"));
		} else if ("b".equals(released)) {
			buttonb.setImageDrawable(bitmaps.get("buttonb"));
		} else if ("select".equals(released)) {
			select.setImageDrawable(bitmaps.get("select"));
		}		
	}
	
	@Override
	public boolean requireSensor(int sensorid) {
		return (sensorid==Sensor.TYPE_ACCELEROMETER);
	}
	
	@Override
	public void processSensorEvent(SensorEvent event) {
		if (sender == null) return;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float lrraw, udraw, fbraw;
			lrraw = event.values[0];
			udraw = event.values[1];
			fbraw = event.values[2];
			
			if (fbraw>=LIMIT_UD || fbraw<=-LIMIT_UD) return;
		    // X is left-to-right on portrait mode
			// Y is up-and-down on portrait mode
			// Z is going in to the screen
			if (lrraw > 0) {
				// Left/right is evaluated only while values[0] is positive; otherwise the
				// horizontal state is left as it was.
				if (udraw < LIMIT_LR && udraw > -LIMIT_LR) {
					if (udraw < -DEAD_ZONE) {
						// Entered when a left/right timer chain is pending or left is held. For
						// example, in a 500 ms gap, if the tilt deepens to -5 (interval 0) after
						// 120 ms, left is pressed at once; if it reaches -4 (interval 250) after
						// 100 ms, the timer is reset for the remaining 150 ms.
						if (pendingLR || button_states.containsKey(App.TILT_LEFT[0])) {
							if (waitingLR) {
								long nextrate = getRateIntervalLR(udraw);
								if (nextrate!=lastLRrate) {
									long elapsed = System.currentTimeMillis() - lastLRtime;
									if (elapsed > nextrate) {
										sender.cancelTimer(TICK_LABEL_LR);
										waitingLR = false;
										button_states.put(App.TILT_LEFT[0], true);
										Command cmd = new Command();
										cmd.op = "PAD";
										cmd.put("value", App.TILT_LEFT[0]);
										cmd.put("state", "pressed");
										sender.send(cmd);
										pendingLR = true;
										sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_LEFT, 50, this);
									} else {
										sender.cancelTimer(TICK_LABEL_LR);
										lastLRrate = nextrate;
										sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_LEFT, (nextrate-elapsed), this);
									}
								}
							}
						} else {
							if (button_states.containsKey(App.TILT_RIGHT[0])) {
								sender.cancelTimer(TICK_LABEL_LR);
								button_states.remove(App.TILT_RIGHT[0]);
								Command cmd = new Command();
								cmd.op = "PAD";
								cmd.put("value",App.TILT_RIGHT[0]);
								cmd.put("state", "released");
								sender.send(cmd);
							}
							
							button_states.put(App.TILT_LEFT[0], true);
							Command cmd = new Command();
							cmd.op = "PAD";
							cmd.put("value",App.TILT_LEFT[0]);
							cmd.put("state", "pressed");
							sender.send(cmd);
							pendingLR = true;
							waitingLR = false;							
							// Start from 50ms as a grace increment before repeating events
							sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_LEFT, 50, this);
						}
						// Stored on every path so the next timer tick uses the latest tilt.
						lastY = udraw;
					} else if (udraw > DEAD_ZONE) {
						if (pendingLR || button_states.containsKey(App.TILT_RIGHT[0])) {
							if (waitingLR) {
								long nextrate = getRateIntervalLR(udraw);
								if (nextrate!=lastLRrate) {
									long elapsed = System.currentTimeMillis() - lastLRtime;
									if (elapsed > nextrate) {
										sender.cancelTimer(TICK_LABEL_LR);
										waitingLR = false;
										button_states.put(App.TILT_RIGHT[0], true);
										Command cmd = new Command();
										cmd.op = "PAD";
										cmd.put("value", App.TILT_RIGHT[0]);
										cmd.put("state", "pressed");
										sender.send(cmd);
										pendingLR = true;
										sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_RIGHT, 50, this);
									} else {
										sender.cancelTimer(TICK_LABEL_LR);
										lastLRrate = nextrate;
										sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_RIGHT, (nextrate-elapsed), this);
									}
								}
							}
						} else {
							if (button_states.containsKey(App.TILT_LEFT[0])) {
								sender.cancelTimer(TICK_LABEL_LR);
								button_states.remove(App.TILT_LEFT[0]);
								Command cmd = new Command();
								cmd.op = "PAD";
								cmd.put("value",App.TILT_LEFT[0]);
								cmd.put("state", "released");
								sender.send(cmd);
							}
							
							button_states.put(App.TILT_RIGHT[0], true);
							Command cmd = new Command();
							cmd.op = "PAD";
							cmd.put("value",App.TILT_RIGHT[0]);
							cmd.put("state", "pressed");
							sender.send(cmd);
							pendingLR = true;
							waitingLR = false;
							// Start from 50ms as a grace increment before repeating events
							sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_RIGHT, 50, this);
						}	
						lastY = udraw;
					} else {
						cancelLR();
						lastY = udraw;
					}
				}
			}
			// Same scheme on values[2]: negative beyond the dead zone means down, positive means
			// up, independent of values[0].
			if (fbraw < -DEAD_ZONE) {
				if (pendingUD || button_states.containsKey(App.TILT_DOWN[0])) {
					if (waitingUD) {
						long nextrate = getRateIntervalUD(fbraw);
						if (nextrate!=lastUDrate) {
							long elapsed = System.currentTimeMillis() - lastUDtime;
							if (elapsed > nextrate) {
								sender.cancelTimer(TICK_LABEL_UD);
								waitingUD = false;
								button_states.put(App.TILT_DOWN[0], true);
								Command cmd = new Command();
								cmd.op = "PAD";
								cmd.put("value", App.TILT_DOWN[0]);
								cmd.put("state", "pressed");
								sender.send(cmd);
								pendingUD = true;
								sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_DOWN, 50, this);
							} else {
								sender.cancelTimer(TICK_LABEL_UD);
								lastUDrate = nextrate;
								sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_DOWN, (nextrate-elapsed), this);
							}
						}
					}
				} else {
					if (button_states.containsKey(App.TILT_UP[0])) {
						sender.cancelTimer(TICK_LABEL_UD);
						button_states.remove(App.TILT_UP[0]);
						Command cmd = new Command();
						cmd.op = "PAD";
						cmd.put("value",App.TILT_UP[0]);
						cmd.put("state", "released");
						sender.send(cmd);
					}
					
					button_states.put(App.TILT_DOWN[0], true);
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put("value",App.TILT_DOWN[0]);
					cmd.put("state", "pressed");
					sender.send(cmd);
					pendingUD = true;
					waitingUD = false;
					// Start from 50ms as a grace increment before repeating events
					sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_DOWN, 50, this);
				}
				lastZ = fbraw;
			} else if (fbraw > DEAD_ZONE) {
				if (pendingUD || button_states.containsKey(App.TILT_UP[0])) {
					if (waitingUD) {
						long nextrate = getRateIntervalUD(fbraw);
						if (nextrate!=lastUDrate) {
							long elapsed = System.currentTimeMillis() - lastUDtime;
							if (elapsed > nextrate) {
								sender.cancelTimer(TICK_LABEL_UD);
								waitingUD = false;
								button_states.put(App.TILT_UP[0], true);
								Command cmd = new Command();
								cmd.op = "PAD";
								cmd.put("value", App.TILT_UP[0]);
								cmd.put("state", "pressed");
								sender.send(cmd);
								pendingUD = true;
								sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_UP, 50, this);
							} else {
								sender.cancelTimer(TICK_LABEL_UD);
								lastUDrate = nextrate;
								sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_UP, (nextrate-elapsed), this);
							}
						}
					}
				} else {
					if (button_states.containsKey(App.TILT_DOWN[0])) {
						sender.cancelTimer(TICK_LABEL_UD);
						button_states.remove(App.TILT_DOWN[0]);
						Command cmd = new Command();
						cmd.op = "PAD";
						cmd.put("value",App.TILT_DOWN[0]);
						cmd.put("state", "released");
						sender.send(cmd);
					}
					
					button_states.put(App.TILT_UP[0], true);
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put("value",App.TILT_UP[0]);
					cmd.put("state", "pressed");
					sender.send(cmd);
					pendingUD = true;
					waitingUD = false;
					// Start from 50ms as a grace increment before repeating events
					sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_UP, 50, this);
				}
				lastZ = fbraw;
			} else {
				cancelUD();
				lastZ = fbraw;
			}
		}	
	}
	

	@Override
	public void timerCallback(int label, int extra) {
		if (label == TICK_LABEL_LR) {
			// Left is checked before right whatever extra says, and cancelLR guarantees that at
			// most one of the two is held.
			if (button_states.containsKey(App.TILT_LEFT[0])) {
				long fastrate = getRateIntervalLR(lastY);
				if (fastrate > 0) {
					button_states.remove(App.TILT_LEFT[0]);
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put("value", App.TILT_LEFT[0]);
					cmd.put("state", "released");
					sender.send(cmd);
					waitingLR = true;
				}
				lastLRrate = fastrate;
				lastLRtime = System.currentTimeMillis();
				sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_LEFT, fastrate, this);
			} else if (button_states.containsKey(App.TILT_RIGHT[0])) {
				long fastrate = getRateIntervalLR(lastY);
				if (fastrate > 0) {
					button_states.remove(App.TILT_RIGHT[0]);
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put("value", App.TILT_RIGHT[0]);
					cmd.put("state", "released");
					sender.send(cmd);
					waitingLR = true;
				}
				lastLRrate = fastrate;
				lastLRtime = System.currentTimeMillis();
				sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_RIGHT, fastrate, this);
			}
			else if (extra == TICK_EXTRA_LEFT) {
				button_states.put(App.TILT_LEFT[0], true);
				Command cmd = new Command();
				cmd.op = "PAD";
				cmd.put("value", App.TILT_LEFT[0]);
				cmd.put("state", "pressed");
				sender.send(cmd);
				sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_LEFT, 50, this);
				waitingLR = false;
			} else if (extra == TICK_EXTRA_RIGHT) {
				button_states.put(App.TILT_RIGHT[0], true);
				Command cmd = new Command();
				cmd.op = "PAD";
				cmd.put("value", App.TILT_RIGHT[0]);
				cmd.put("state", "pressed");
				sender.send(cmd);
				sender.startTimer(TICK_LABEL_LR, TICK_EXTRA_RIGHT, 50, this);
				waitingLR = false;
			}
		} 
		else if (label == TICK_LABEL_UD) { 
			if (button_states.containsKey(App.TILT_UP[0])) {
				long fastrate = getRateIntervalUD(lastZ);
				if (fastrate > 0) {
					button_states.remove(App.TILT_UP[0]);
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put("value", App.TILT_UP[0]);
					cmd.put("state", "released");
					sender.send(cmd);
					waitingUD = true;
				}
				lastUDrate = fastrate;
				lastUDtime = System.currentTimeMillis();
				sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_UP, fastrate, this);
			} else if (button_states.containsKey(App.TILT_DOWN[0])) {
				long fastrate = getRateIntervalUD(lastZ);
				if (fastrate > 0) {
					button_states.remove(App.TILT_DOWN[0]);
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put("value",App.TILT_DOWN[0]);
					cmd.put("state", "released");
					sender.send(cmd);
					waitingUD = true;
				}
				lastUDrate = fastrate;
				lastUDtime = System.currentTimeMillis();
				sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_DOWN, fastrate, this);
			} else if (extra == TICK_EXTRA_UP) {
				button_states.put(App.TILT_UP[0], true);
				Command cmd = new Command();
				cmd.op = "PAD";
				cmd.put("value",App.TILT_UP[0]);
				cmd.put("state", "pressed");
				sender.send(cmd);
				sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_UP, 50, this);
				waitingUD = false;
			} else if (extra == TICK_EXTRA_DOWN) {
				button_states.put(App.TILT_DOWN[0], true);
				Command cmd = new Command();
				cmd.op = "PAD";
				cmd.put("value",App.TILT_DOWN[0]);
				cmd.put("state", "pressed");
				sender.send(cmd);
				sender.startTimer(TICK_LABEL_UD, TICK_EXTRA_DOWN, 50, this);
				waitingUD = false;
			}
		}
	}
	
	/**
	 * Uses the reading's magnitude, so both directions share the bands: above LEVEL2 gives 0,
	 * above LEVEL1 gives 250 and anything else gives 500. With the defaults, 5.0 gives 0, 4.0
	 * gives 250 and 3.0 gives 500.
	 */
	public long getRateIntervalUD(float degrees) {
		float absdegrees = Math.abs(degrees);
		if (absdegrees > LEVEL2) { 
			return 0;
		} else if (absdegrees > LEVEL1) {
			return 250;
		} else {
			return 500;
		}
	}
	
	/**
	 * Same bands and thresholds as the up/down axis, because both axes use LEVEL1 and LEVEL2.
	 */
	public long getRateIntervalLR(float degrees) {
		float absdegrees = Math.abs(degrees);
		if (absdegrees > LEVEL2) { 
			return 0;
		} else if (absdegrees > LEVEL1) {
			return 250;
		} else {
			return 500;
		}
	}
	
	/**
	 * The timer is cancelled only when a chain is pending; a held key is released either way. The
	 * else-if is enough because entering one direction always releases the other.
	 */
	void cancelUD() {
		if (pendingUD) {
			sender.cancelTimer(TICK_LABEL_UD);
			pendingUD = false;
			waitingUD = false;
		}
		if (button_states.containsKey(App.TILT_UP[0])) {
			button_states.remove(App.TILT_UP[0]);
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put("value",App.TILT_UP[0]);
			cmd.put("state", "released");
			sender.send(cmd);
		} else if (button_states.containsKey(App.TILT_DOWN[0])) {
			button_states.remove(App.TILT_DOWN[0]);
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put("value",App.TILT_DOWN[0]);
			cmd.put("state", "released");
			sender.send(cmd);
		}
	}
	
	void cancelLR() {
		if (pendingLR) {
			sender.cancelTimer(TICK_LABEL_LR);
			pendingLR = false;
			waitingLR = false;
		}
		if (button_states.containsKey(App.TILT_LEFT[0])) {
			button_states.remove(App.TILT_LEFT[0]);
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put("value",App.TILT_LEFT[0]);
			cmd.put("state", "released");
			sender.send(cmd);
		} else if (button_states.containsKey(App.TILT_RIGHT[0])) {
			button_states.remove(App.TILT_RIGHT[0]);
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put("value",App.TILT_RIGHT[0]);
			cmd.put("state", "released");
			sender.send(cmd);
		}
	}
	
	@Override
	public void reconfigure() {
		if (sender==null) return;
		Object raw_deadzone = sender.getConfig(this, "deadzone");
		Object raw_level1 = sender.getConfig(this, "level1");
		Object raw_level2 = sender.getConfig(this, "level2");
		if (raw_deadzone!=null && raw_level1!=null && raw_level2!=null) {
			try {
				float new_deadzone = Float.parseFloat(raw_deadzone.toString());
				float new_level1 = Float.parseFloat(raw_level1.toString());
				float new_level2 = Float.parseFloat(raw_level2.toString());
				
				DEAD_ZONE = new_deadzone * DEFAULT_DEADZONE_REGION;
				LEVEL1 = (DEAD_ZONE + new_level1*(LIMIT_UD - DEAD_ZONE));
				LEVEL2 = (DEAD_ZONE + new_level2*(LIMIT_UD - DEAD_ZONE));
			} catch (Exception e) {
				// invalid values, keep the current settings
			}
		}
		configuring = false;
	}
	
	@Override
	  public void deactivateSettingsButton() {
	}
	  
	  @Override
	  public void activateSettingsButton() {
	  }
	  
	  /**
	   * Sends the releases straight through sender rather than adding them to a pads list, and
	   * does not restore button images; reset drops the views right after.
	   */
	  void cancelKeys() {
			if (button_states.size() == 0) {
				return;
			}
			String stuck;
			Command cmd;
			for (Iterator<String> it = button_states.keySet().iterator(); it.hasNext(); ) {
				stuck = it.next();
				cmd = new Command();
				cmd.op = "PAD";
				cmd.put("value", stuck);
				cmd.put("state", "released");
				sender.send(cmd);
			}
			button_states.clear();
	  }
	  
	  @Override
	  public boolean ready() {
		  return ready;
	  }


}
