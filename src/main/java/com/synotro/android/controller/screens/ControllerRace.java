/*
 * Draws a race-style on-screen gamepad (a directional pad, A, B, start and an optional settings
 * gear) into a RelativeLayout and turns multi-touch MotionEvents into pad Commands. render builds
 * the image views once and sends a screen-ready event. process maps each pointer's position,
 * scaled to fractions of the screen, to button names through locatePress. It tracks which buttons
 * each pointer covers (touch_states) and which buttons are held (button_states), adds press and
 * release Commands to the caller's list, and swaps drawables through button_pressed and
 * button_released. repeat resends held buttons while a finger is down, and reset sends releases
 * for held buttons before dropping views and drawables.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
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

public class ControllerRace implements Controller.Pad {
  private Controller.CommandSender sender;
  /**
   * Buttons currently held; only the key set is read, and the stored value is always true.
   */
  private HashMap<String, Boolean> button_states = new HashMap<String, Boolean>(6);
  /**
   * Maps a pointer id to the button names that pointer last landed on; an entry is removed when
   * that pointer lifts, cancels or leaves every box.
   */
  private HashMap<Integer, String[]> touch_states = new HashMap<Integer, String[]>(6);
  /**
   * configuring stops repeated sender.configure calls until reconfigure clears it; shouldClick is
   * recomputed by each process call.
   */
  private boolean configuring, shouldClick;
  private int width, height;
  /**
   * Image swaps in button_pressed and button_released are skipped while this is false, so render
   * must finish before the pad shows pressed states.
   */
  private boolean ready;
  private ImageView pad = null, start = null, buttona = null, buttonb = null, settings;
  /**
   * Normal and pressed drawables keyed by name, filled as each view is built in render and cleared
   * in reset.
   */
  private HashMap<String, Drawable> bitmaps = new HashMap<String, Drawable>(20);

  public ControllerRace(Controller.CommandSender sender) {
    this.sender = sender;
    this.settings = null;
    this.configuring = false;
  }

  /**
   * Each view is built only when its field is null, so a second render without reset keeps the
   * earlier views and sizes but still updates width and height for touch scaling. Sizes are
   * fractions of the given size: with width 1000 and height 480, start is 148 by 33 pixels.
   */
  public boolean render(RelativeLayout _target, int width, int height, JSONArray options) {
    this.width = width;
    this.height = height;
    ready = false;

    // The layout must already hold a view with id bg; it gets the shared background image.
    ImageView bg_pad = (ImageView)_target.findViewById(R.id.bg);
    bg_pad.setImageResource(R.drawable.pad_background);
    if (this.start == null) {
      this.start = new ImageView(_target.getContext());
      this.start.setPadding(1, 1, 1, 1);
      this.start.setScaleType(ImageView.ScaleType.FIT_XY);
      bitmaps.put("start", _target.getResources().getDrawable(R.drawable.pad_race_start));
      bitmaps.put("start_pressed", _target.getResources().getDrawable(R.drawable.pad_race_start_pressed));
      this.start.setImageDrawable(bitmaps.get("start"));
      RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int)(width * 0.148712), (int)(height * 0.06875));
      relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      relativeParams.setMargins(0, 0, 0, 5);
      _target.addView(this.start, relativeParams);
    }
    if (this.buttona == null) {
      this.buttona = new ImageView(_target.getContext());
      this.buttona.setPadding(1, 1, 1, 1);
      this.buttona.setScaleType(ImageView.ScaleType.FIT_XY);
      bitmaps.put("buttona", _target.getResources().getDrawable(R.drawable.pad_race_a));
      bitmaps.put("buttona_pressed", _target.getResources().getDrawable(R.drawable.pad_race_a_pressed));
      this.buttona.setImageDrawable(bitmaps.get("buttona"));
      // A sits at the right edge and B, below, at the left, each nearly full height.
      RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int)(width * 0.2435597), (int)(height * 0.95));
      relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
      relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      relativeParams.setMargins(0, 0, 20, 0);
      _target.addView(this.buttona, relativeParams);
    }
    if (this.buttonb == null) {
      this.buttonb = new ImageView(_target.getContext());
      this.buttonb.setPadding(1, 1, 1, 1);
      this.buttonb.setScaleType(ImageView.ScaleType.FIT_XY);
      bitmaps.put("buttonb", _target.getResources().getDrawable(R.drawable.pad_race_b));
      bitmaps.put("buttonb_pressed", _target.getResources().getDrawable(R.drawable.pad_race_b_pressed));
      this.buttonb.setImageDrawable(bitmaps.get("buttonb"));
      RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int)(width * 0.2435597), (int)(height * 0.95));
      relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
      relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      relativeParams.setMargins(20, 0, 0, 0);
      _target.addView(this.buttonb, relativeParams);
    }
    if (this.pad == null) {
      this.pad = new ImageView(_target.getContext());
      this.pad.setPadding(1, 1, 1, 1);
      this.pad.setScaleType(ImageView.ScaleType.FIT_XY);
      bitmaps.put("pad", _target.getResources().getDrawable(R.drawable.pad_default));
      bitmaps.put("pad_up", _target.getResources().getDrawable(R.drawable.pad_up));
      bitmaps.put("pad_down", _target.getResources().getDrawable(R.drawable.pad_down));
      bitmaps.put("pad_left", _target.getResources().getDrawable(R.drawable.pad_left));
      bitmaps.put("pad_right", _target.getResources().getDrawable(R.drawable.pad_right));
      bitmaps.put("pad_down_left", _target.getResources().getDrawable(R.drawable.pad_down_left));
      bitmaps.put("pad_down_right", _target.getResources().getDrawable(R.drawable.pad_down_right));
      bitmaps.put("pad_up_right", _target.getResources().getDrawable(R.drawable.pad_up_right));
      bitmaps.put("pad_up_left", _target.getResources().getDrawable(R.drawable.pad_up_left));
      this.pad.setImageDrawable(bitmaps.get("pad"));
      RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int)(width * 0.4590164), (int)(height * 0.8167));
      relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
      relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      // The bottom margin equals the start button's height fraction.
      relativeParams.setMargins(0, 0, 0, (int)(height * 0.06875));
      _target.addView(this.pad, relativeParams);
    }
    // The ready event goes out only after every view exists.
    this.ready = true;
    Command cmd = new Command();
    cmd.op = "EVENT";
    cmd.put("name", "ready");
    cmd.put("key", "screen");
    this.sender.send(cmd);

    return true;
	 }

	/**
	 * Returns the size of pads, which counts any commands the caller had already put in the list.
	 * With stateevents each button gives one pressed command and one released command; without it,
	 * every new landing of a pointer on a button gives a value-only command and no releases are
	 * added.
	 */
	public int process(MotionEvent event, boolean stateevents, LinkedList<Command> pads) {
    shouldClick = false;
    int action = event.getAction();
    // The low byte holds the action, and the upper bits hold the pointer index for
    // POINTER_DOWN/UP.
    int actionCode = action & MotionEvent.ACTION_MASK;
    int cnt = event.getPointerCount();
    float x, y;
    int pcnt = 0, rcnt = 0, pid, i, j;
    // At most ten pointers are read, and each adds at most one press and one release per event, so
    // fourteen slots are enough.
    Object[] released = new Object[14];
    Object[] pressed = new Object[14];
    int[] pressedids = new int[14];
    int[] releasedids = new int[14];
    String[] buttons;

    // Collect the buttons pressed and released per pointer for this event,
    // then turn them into pad commands below.
    for (i = 0; i < cnt; i++) {
      if (i >= 10) {
        break;
      }
      switch (actionCode) {
        case MotionEvent.ACTION_POINTER_DOWN:
          // The pointer-index bits name the pointer that went down; other pointers fail the check
          // below and are skipped.
          pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
          if (pid != event.getPointerId(i)) break;
          x = event.getX(i) / width;
          y = event.getY(i) / height;
          buttons = locatePress(x, y);
          if (buttons != null) {
            pressedids[pcnt] = pid;
            pressed[pcnt++] = buttons;
          }
        break;
        case MotionEvent.ACTION_POINTER_UP:
          // Every loop pass looks at the same lifted pointer, but the remove makes later passes do
          // nothing.
          pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
          if (touch_states.containsKey(pid)) {
            releasedids[rcnt] = pid;
            released[rcnt++] = touch_states.remove(pid);
          }
         break;
          
        case MotionEvent.ACTION_DOWN:
          pid = event.getPointerId(i);
          x = event.getX(i) / width;
          y = event.getY(i) / height;
          buttons = locatePress(x, y);
          if (buttons != null) {
            pressedids[pcnt] = pid;
            pressed[pcnt++] = buttons;
          }
          break;
        case MotionEvent.ACTION_MOVE:
          pid = event.getPointerId(i);
          x = event.getX(i) / width;
          y = event.getY(i) / height;
          buttons = locatePress(x, y);
          if (buttons != null) {
            if (!touch_states.containsKey(pid)) {
              // no previous event for this finger
              pressedids[pcnt] = pid;
              pressed[pcnt++] = buttons;
            } else if (touch_states.get(pid) != buttons) {
              // new finger location, so cancel old buttons
              // and mark just the new ones as pressed
              releasedids[rcnt] = pid;
              released[rcnt++] = touch_states.remove(pid);
              pressedids[pcnt] = pid;
              pressed[pcnt++] = buttons;
            }
          } else {
            if (touch_states.containsKey(pid)) {
              releasedids[rcnt] = pid;
              released[rcnt++] = touch_states.remove(pid);
            }
          }
        
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          pid = event.getPointerId(i);
          if (touch_states.containsKey(pid)) {
            releasedids[rcnt] = pid;
            released[rcnt++] = touch_states.remove(pid);
          }
          break;
      }
    }
    // Keyed by button, so the same button released by two pointers gives only one command.
    HashMap<String, Command> releases = new HashMap<String, Command>(6);
    String button;
    // First look for releases to eliminate holdover pressed state,
    // and mark the rest as released.
    if (rcnt > 0) {
      for (i = 0; i < rcnt; i++) {
        buttons = (String[])released[i];
        for (j = 0; j < buttons.length; j++) {
          button = buttons[j];
          boolean held = false;
          // Released pointers were already removed from touch_states, so this finds only other
          // fingers. For example, if two fingers rest on A and one lifts, A stays held and no
          // release is queued.
          for (String[] down : touch_states.values()) {
            held |= Arrays.asList(down).contains(button);
          }
          if (!held) {
            Command cmd = new Command();
            cmd.put("value", button);
            cmd.put("state", "released");
            releases.put(button, cmd);
          }
        }
      }
    }
    for (i = 0; i < pcnt; i++) {
      pid = pressedids[i];
      buttons = (String[])pressed[i];
      // Storing the new presses here comes after the release pass, so a finger that moved is not
      // counted as still holding its old buttons.
      touch_states.put(pid, buttons);
      for (j = 0; j < buttons.length; j++) {
        button = buttons[j];
        // A button pressed again in this same event, such as one shared by the old and new box of
        // a sliding finger, cancels its pending release.
        releases.remove(button);
        if (stateevents) {
          if (!button_states.containsKey(button)) {
            button_states.put(button, true);
            shouldClick = true;
            Command cmd = new Command();
            cmd.put("value", button);
            cmd.put("state", "pressed");
            pads.add(cmd);
            button_pressed(button);
          }
        } else {
          Command cmd = new Command();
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
    // The held state and image are cleared even in non-state mode, where no release command is
    // sent.
    if (releases.size() > 0) {
      Iterator<String> iter = releases.keySet().iterator();
      while (iter.hasNext()) {
        button = iter.next();
        // Releases are sent in state mode only; addFirst puts them ahead of this event's presses.
        if (stateevents) {
          pads.addFirst(releases.get(button));
        }
        button_states.remove(button);
        button_released(button);
      }
      releases.clear();
    }
    return pads.size();
  }

  /**
   * Only the divisors used by process change; existing views keep their sizes.
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Bounds are strict, so a point exactly on an edge misses the box.
   */
  boolean inBox(float x, float y, float x1, float x2, float y1, float y2) {
    return x>x1 && x<x2 && y>y1 && y<y2;
  }

  /**
   * x and y are fractions of the pad size. Boxes are tested in order and the first match wins; for
   * example, x 0.5 and y 0.2 falls in the UP box. Returns null when no box matches.
   */
  String[] locatePress(float x, float y) {
    // A tap on a visible gear starts configuration and presses nothing. While configuring is true,
    // a tap there falls through to the box tests, and part of the gear area lies inside the A box.
    if (this.settings != null && this.settings.getVisibility() == ImageView.VISIBLE &&
      inBox(x, y, 0.95f, 0.996f, 0.006f, 0.085f) && !configuring) {
      configuring = true;
      sender.configure(this);
      return null;
    }
    if (inBox(x, y, 0.300f, 0.409f, 0.121f, 0.333f)) {
      return App.UP_LEFT;
    } else if (inBox(x, y, 0.584f, 0.711f, 0.108f, 0.342f)) {
      return App.UP_RIGHT;
    } else if (inBox(x, y, 0.289f, 0.412f, 0.648f, 0.869f)) {
      return App.DOWN_LEFT;
    } else if (inBox(x, y, 0.585f, 0.704f, 0.644f, 0.865f)) {
      return App.DOWN_RIGHT;
    } else if (inBox(x, y, 0.430f, 0.566f, 0.100f, 0.313f)) {
      return App.UP;
    } else if (inBox(x, y, 0.431f, 0.567f, 0.656f, 0.898f)) {
      return App.DOWN;
    } else if (inBox(x, y, 0.276f, 0.407f, 0.375f, 0.629f)) {
      return App.LEFT;
    } else if (inBox(x, y, 0.589f, 0.724f, 0.367f, 0.623f)) {
      return App.RIGHT;
    } else if (inBox(x, y, 0.026f, 0.249f, 0.033f, 0.965f)) {
      return App.B;
    } else if (inBox(x, y, 0.748f, 0.973f, 0.033f, 0.965f)) {
      return App.A;
    } else if (inBox(x, y, 0.430f, 0.571f, 0.927f, 0.988f)) {
      return App.START;
    }
    return null;
  }

  /**
   * Adds a value-only command for every held button whenever any pointer is tracked, and reports
   * whether it did so.
   */
  public boolean repeat(LinkedList<Command> keys) {
    if (touch_states.size() > 0) {
      Iterator<String> iterator = button_states.keySet().iterator();
      while (iterator.hasNext()) {
        Command cmd = new Command();
        cmd.put("value", iterator.next());
        keys.add(cmd);
      }
      return true;
    }
    return false;
  }

  /* Whether the last processed event pressed a button. */
  public boolean shouldClick() {
    return shouldClick;
  }

  /**
   * reset runs first because cancelKeys still needs the sender to send its releases.
   */
  public void dispose() {
    reset();
    this.sender = null;
  }
  
  /**
   * Called after the button is added to button_states, so a direction pressed while its crossing
   * direction is held shows the diagonal image; for example, up pressed while right is held shows
   * pad_up_right.
   */
  void button_pressed(String button) {
    if (!ready) return;
    if ("a".equals(button)) {
      buttona.setImageDrawable(bitmaps.get("buttona_pressed"));
    } else if ("b".equals(button)) {
      buttonb.setImageDrawable(bitmaps.get("buttonb_pressed"));
    } else if ("start".equals(button)) {
      start.setImageDrawable(bitmaps.get("start_pressed"));
    } else if ("up".equals(button)) {
      if (button_states.containsKey("right")) {
        pad.setImageDrawable(bitmaps.get("pad_up_right"));
      } else if (button_states.containsKey("left")) {
        pad.setImageDrawable(bitmaps.get("pad_up_left"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad_up"));
      }
    } else if ("down".equals(button)) {
      if (button_states.containsKey("right")) {
        pad.setImageDrawable(bitmaps.get("pad_down_right"));
      } else if (button_states.containsKey("left")) {
        pad.setImageDrawable(bitmaps.get("pad_down_left"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad_down"));
      }
    } else if ("right".equals(button)) {
      if (button_states.containsKey("up")) {
        pad.setImageDrawable(bitmaps.get("pad_up_right"));
      } else if (button_states.containsKey("down")) {
        pad.setImageDrawable(bitmaps.get("pad_down_right"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad_right"));
      }
    } else if ("left".equals(button)) {
      if (button_states.containsKey("up")) {
        pad.setImageDrawable(bitmaps.get("pad_up_left"));
      } else if (button_states.containsKey("down")) {
        pad.setImageDrawable(bitmaps.get("pad_down_left"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad_left"));
      }
    }
  }
  
  /**
   * Called after the button leaves button_states, so the pad falls back to any remaining
   * direction; for example, releasing up while right is held shows pad_right.
   */
  void button_released(String button) {
    if (!ready) return;
    if ("a".equals(button)) {
      buttona.setImageDrawable(bitmaps.get("buttona"));
    } else if ("b".equals(button)) {
      buttonb.setImageDrawable(bitmaps.get("buttonb"));
    } else if ("start".equals(button)) {
      start.setImageDrawable(bitmaps.get("start"));
    } else if ("up".equals(button)) {
      if (button_states.containsKey("right")) {
        pad.setImageDrawable(bitmaps.get("pad_right"));
      } else if (button_states.containsKey("left")) {
        pad.setImageDrawable(bitmaps.get("pad_left"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad"));
      }
    } else if ("down".equals(button)) {
      if (button_states.containsKey("right")) {
        pad.setImageDrawable(bitmaps.get("pad_right"));
      } else if (button_states.containsKey("left")) {
        pad.setImageDrawable(bitmaps.get("pad_left"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad"));
      }
    } else if ("right".equals(button)) {
      if (button_states.containsKey("up")) {
        pad.setImageDrawable(bitmaps.get("pad_up"));
      } else if (button_states.containsKey("down")) {
        pad.setImageDrawable(bitmaps.get("pad_down"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad"));
      }
    } else if ("left".equals(button)) {
      if (button_states.containsKey("up")) {
        pad.setImageDrawable(bitmaps.get("pad_up"));
      } else if (button_states.containsKey("down")) {
        pad.setImageDrawable(bitmaps.get("pad_down"));
      } else {
        pad.setImageDrawable(bitmaps.get("pad"));
      }
    }
  }
  /**
   * This pad ignores sensor input.
   */
  public void processSensorEvent(SensorEvent event) {
  
  }
  /**
   * No sensor is requested, whatever the argument.
   */
  public boolean requireSensor(int sensor) {
    return false;
  }
  /**
   * This pad uses no timers.
   */
  public void timerCallback(int timer, int action) {
    
  }
  /**
   * Lets a later gear tap open configuration again.
   */
  public void reconfigure() {
    this.configuring = false;
  }

  /**
   * Hides the gear without removing it, so activateSettingsButton can show it again.
   */
  public void deactivateSettingsButton() {
    if (settings != null) {
      this.settings.setVisibility(ImageView.GONE);
    }
  }

  /**
   * The gear is added to the layout that holds the start button, so render must have run first.
   * Unlike the other views, its size is a fixed 36 by 36 pixels.
   */
  public void activateSettingsButton() {
    if (settings == null) {
      RelativeLayout layout = (RelativeLayout)start.getParent();
      settings = new ImageView(layout.getContext());
      settings.setPadding(1, 1, 1, 1);
      settings.setScaleType(ImageView.ScaleType.FIT_XY);
      settings.setImageDrawable(layout.getResources().getDrawable(R.drawable.icon_gear));
      RelativeLayout.LayoutParams relativeparams;
      relativeparams = new RelativeLayout.LayoutParams(36, 36);
      relativeparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      relativeparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      relativeparams.setMargins(0, 2, 2, 0);
      layout.addView(settings, relativeparams);
    } else {
      settings.setVisibility(ImageView.VISIBLE);
    }
  }

  /**
   * Sends a PAD release straight through the sender for each held button, whatever mode process
   * uses, then forgets them all.
   */
  void cancelKeys() {
    if (button_states.size() != 0) {
      Iterator<String> iterator = button_states.keySet().iterator();
      String key;
      while (iterator.hasNext()) {
        key = iterator.next();
        Command cmd = new Command();
        cmd.op = "PAD";
        cmd.put("value", key);
        cmd.put("state", "released");
        this.sender.send(cmd);
      }
      button_states.clear();
    }
  }
  
  /**
   * Clearing the fields makes the next render build fresh views and reload drawables. Removing
   * each drawable's callback detaches it from the view it was drawn in.
   */
  public void reset() {
    ready = false;
    cancelKeys();
    touch_states.clear();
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
    if (settings != null) {
      App.nullViewDrawable(settings);
      settings = null;
    }
    Iterator<String> iterator = bitmaps.keySet().iterator();
    while (iterator.hasNext()) {
      Drawable bitmap = bitmaps.get(iterator.next());
      if (bitmap != null) {
        bitmap.setCallback(null);
      }
    }
    bitmaps.clear();
  }
  /**
   * True only between a completed render and the next reset.
   */
  public boolean ready() {
    return ready;
  }
}
