/*
 * Draws a three-button game pad (direction pad, A, B, C and start) into a RelativeLayout and turns
 * touches on it into Command packets. render builds the image views once and caches their normal
 * and pressed drawables. process divides each pointer's position by the stored width and height,
 * maps it to a code array through locatePress, and reconciles per-pointer touch_states with
 * per-button button_states to emit press and release commands. button_pressed and button_released
 * swap the images, but only after render has set ready. reset and dispose send releases for held
 * buttons through the sender before dropping the views and drawables.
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

public class Controller3Button implements Controller.Pad {
  private Controller.CommandSender sender;
  /**
   * Names of buttons currently held; only the keys matter, and every value put in is true. A name
   * is added once per hold, which is what stops repeated pressed commands in state mode.
   */
  private HashMap<String,Boolean> button_states = new HashMap<String,Boolean>(6);
  /**
   * Pointer id to the code array that pointer currently sits on. process compares these by
   * reference, which works because locatePress returns the shared App arrays.
   */
  private HashMap<Integer,String[]> touch_states = new HashMap<Integer,String[]>(6);
  private ImageView pad = null;
  private ImageView start = null;
  private ImageView buttona = null;
  private ImageView buttonb = null;
  private ImageView buttonc = null;
  private ImageView settings;
  /**
   * Divisors that turn pixel positions into the 0 to 1 fractions locatePress expects; set by
   * setSize and render.
   */
  private int width;
  private int height;
  private boolean shouldClick;
  /**
   * False until render finishes; the image-swapping methods do nothing while it is false, so
   * touches can still be tracked before the views exist.
   */
  private boolean ready;
  /**
   * Set when the gear area is hit and cleared by reconfigure, so a finger resting on or dragged
   * across the gear asks the sender to configure only once.
   */
  private boolean configuring;
  
  /**
   * Drawables by key, such as start or pad_up_left, loaded in render and looked up whenever an
   * image is swapped.
   */
  private HashMap<String,Drawable> bitmaps = new HashMap<String,Drawable>(20);

  public Controller3Button(Controller.CommandSender sender) {
    this.sender = sender;
    this.settings = null;
    this.configuring = false;
  }

  public boolean ready() {
    return ready;
  }

  /**
   * Sends releases for held buttons first, while the sender is still set, then drops every view
   * and drawable so a later render rebuilds them. ready is cleared first so button_pressed and
   * button_released ignore the views while they are being nulled.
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
    if (buttonc != null) {
      App.nullViewDrawable(buttonc);
      buttonc = null;
    }
    if (start != null) {
      App.nullViewDrawable(start);
      start = null;
    }
    if (settings != null) {
      App.nullViewDrawable(settings);
      settings = null;
    }
    Iterator<String> it = bitmaps.keySet().iterator();
    while(it.hasNext()) {
      Drawable d = bitmaps.get(it.next());
      if (d != null) {
        // Clearing the callback stops the cached drawable from keeping a reference to the view it
        // was drawn in.
        d.setCallback(null);
      }
    }
    bitmaps.clear();
  }

  /**
   * Uses no sensors, so every type is refused.
   */
  public boolean requireSensor(int type) {
    return false;
  }

  /**
   * Only changes the divisors used to normalize touches; views already laid out keep their size.
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Needs render to have run, since the gear is added to start's parent layout; a second call only
   * makes the existing gear visible again. The 36 by 36 gear sits in the top-right corner,
   * matching the hit box that locatePress checks first.
   */
  public void activateSettingsButton() {
    if (settings == null) {
      RelativeLayout l = (RelativeLayout)start.getParent();
      settings = new ImageView(l.getContext());
      settings.setPadding(1, 1, 1, 1);
      settings.setScaleType(ScaleType.FIT_XY);
      settings.setImageDrawable(l.getResources().getDrawable(R.drawable.icon_gear));
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(36, 36);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.setMargins(0, 2, 2, 0);
      l.addView(settings, lp);
    } else {
      settings.setVisibility(View.VISIBLE);
    }
  }

  /**
   * GONE both hides the gear and stops locatePress from reacting to its area.
   */
  public void deactivateSettingsButton() {
    if (settings != null) {
      settings.setVisibility(View.GONE);
    }
  }

  /**
   * Lets the gear trigger configure again.
   */
  public void reconfigure() {
    this.configuring = false;
  }
 
  /**
   * Bounds are strict, so a point exactly on an edge counts as outside.
   */
  boolean inBox(float x,float y,float x1,float x2,float y1,float y2) {
    return x > x1 && x < x2 && y > y1 && y < y2;
  }

  /**
   * Maps a position given as fractions of width and height to the App code array for that region,
   * or null. Boxes are tried in order and the first match wins. Example: (0.25, 0.2) misses all
   * four diagonal boxes and lands in up (x .175 to .326, y .102 to .296), giving App.UP. A gear
   * hit starts configuration and returns null, so that touch presses nothing.
   */
  String[] locatePress(float x,float y) {
    if (settings != null && settings.getVisibility() == View.VISIBLE && inBox(x,y,.95f,.996f,.006f,.085f) && !configuring) { configuring = true; sender.configure(this); return null; }
    /* up-left */    return inBox(x,y,.05f,.170f,.090f,.308f) ? App.UP_LEFT :
    /* up-right */   inBox(x,y,.336f,.473f,.096f,.327f) ? App.UP_RIGHT :
    /* down-left */  inBox(x,y,.041f,.178f,.635f,.879f) ? App.DOWN_LEFT :
    /* down-right */ inBox(x,y,.333f,.477f,.627f,.883f) ? App.DOWN_RIGHT :

    /* up */      inBox(x,y,.175f,.326f,.102f,.296f) ? App.UP : 
    /* down */    inBox(x,y,.174f,.325f,.696f,.892f) ? App.DOWN : 
    /* left */    inBox(x,y,.014f,.123f,.375f,.627f) ? App.LEFT : 
    /* right */   inBox(x,y,.365f,.484f,.373f,.623f) ? App.RIGHT : 

    /* start */   inBox(x,y,.006f,.153f,.921f,.988f) ? App.START : 
    /* buttonA */ inBox(x,y,.567f,.967f,.031f,.315f) ? App.A : 
    /* buttonB */ inBox(x,y,.567f,.967f,.335f,.621f) ? App.B : 
    /* buttonC */ inBox(x,y,.567f,.967f,.637f,.925f) ? App.C : null;
  }

  /**
   * Turns one touch event into commands appended to packets and returns the list's total size,
   * including anything already in it. stateevent chooses between pressed and released commands
   * sent only on change, and value-only commands sent on every press. The first pass gathers
   * per-pointer presses and releases; the second turns them into per-button commands.
   */
  public int process(MotionEvent e,boolean stateevent,LinkedList<Command> packets) {
    int count = e.getPointerCount();
    int p_count = 0;
    int r_count = 0;
    shouldClick = false;
    int action = e.getAction();
    int pointerId = 0;
    float ex = 0f;
    float ey = 0f;
    String[] code = null;
    // ACTION_MASK strips the pointer index bits so pointer down and pointer up events match their
    // cases.
    int actionCode = (action & MotionEvent.ACTION_MASK);
    // At most 10 pointers are scanned and each adds at most one press and one release, so 14 slots
    // are enough.
    Object[] released = new Object[14];
    Object[] pressed = new Object[14];
    int[] pressedids = new int[14];
    int[] releasedids = new int[14];
    for(int i=0;i<count&&i<10;i++) {
      switch(actionCode) {
        case MotionEvent.ACTION_POINTER_DOWN:
          // The index of the pointer that went down is packed into the action bits; only the loop
          // pass for that pointer records a press.
          pointerId = e.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
          if (pointerId != e.getPointerId(i)) break;
          ex = e.getX(i)/width;
          ey = e.getY(i)/height;
          if ((code = locatePress(ex,ey)) != null) {
            pressedids[p_count] = pointerId;
            pressed[p_count++] = code;
          }
          break;

        case MotionEvent.ACTION_POINTER_UP:
          pointerId = e.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
          // Later passes find the id already removed, so the lifted pointer is released once.
          if (touch_states.containsKey(pointerId)) { 
            releasedids[r_count] = pointerId;
            released[r_count++] = touch_states.remove(pointerId);
          }
          break;

        case MotionEvent.ACTION_DOWN:
          pointerId = e.getPointerId(i);
          ex = e.getX(i)/width;
          ey = e.getY(i)/height;
          if ((code = locatePress(ex,ey)) != null) {
            pressedids[p_count] = pointerId;
            pressed[p_count++] = code;
          }
          break;

        case MotionEvent.ACTION_CANCEL:
        // Up and cancel end every remaining pointer, so each tracked one is released.
        case MotionEvent.ACTION_UP:
          pointerId = e.getPointerId(i);
          if (touch_states.containsKey(pointerId)) { 
            releasedids[r_count] = pointerId;
            released[r_count++] = touch_states.remove(pointerId);
          }
          break;

        case MotionEvent.ACTION_MOVE:
          pointerId = e.getPointerId(i);
          ex = e.getX(i)/width;
          ey = e.getY(i)/height;
          if ((code = locatePress(ex,ey)) != null) { // Yup, pressed
            if (!touch_states.containsKey(pointerId)) { // NEW press
              pressedids[p_count] = pointerId;
              pressed[p_count++] = code;
            } else if (touch_states.get(pointerId) != code) { // Moved, slide / drag or whatever
              releasedids[r_count] = pointerId;
              released[r_count++] = touch_states.remove(pointerId);
              pressedids[p_count] = pointerId;
              pressed[p_count++] = code;
            }
          } else { // released
            // Sliding off every region releases the pointer's code.
            if (touch_states.containsKey(pointerId)) {
              releasedids[r_count] = pointerId;
              released[r_count++] = touch_states.remove(pointerId);
            }
          }
          break;
      }
    }

    // Releases are keyed by button name, so a name lifted by several pointers in one event is
    // reported once.
    HashMap<String,Command> releases = new HashMap<String,Command>(6);
    String[] key = null;
    String[] buttons = null;
    for(int i=0;i<r_count;i++) {
      buttons = (String[])released[i];
      for(int j=0;j<buttons.length;j++) {
        boolean held = false;
        // At this point touch_states lacks this event's released pointers but not yet its new
        // presses; a name still held by another finger is not released.
        for (String[] down : touch_states.values()) if (Arrays.asList(down).contains(buttons[j])) held = true;
        if (!held) {
          Command cmd = new Command();
          cmd.put("value",buttons[j]);
          cmd.put("state","released");
          releases.put(buttons[j],cmd);
        }
      }
    }
    for(int i=0;i<p_count;i++) { 
      pointerId = pressedids[i];
      key = (String[])pressed[i];
      // Recording the pointer only here, after the release pass, keeps the held check above from
      // seeing this event's presses.
      touch_states.put(pointerId,key);
      for(int j=0;j<key.length;j++) {
        String button = key[j];
        // A name released and pressed in the same event, as when a slide lands on a region whose
        // code also holds it, is dropped from the releases so it stays held.
        releases.remove(button);
        if (stateevent) { 
          // State mode reports a press only for the first pointer to hold the button.
          if (!button_states.containsKey(button)) { 
            button_states.put(button,true); 
            shouldClick = true;
            Command cmd = new Command();
            cmd.put("value",button);
            cmd.put("state","pressed");
            packets.add(cmd);
            button_pressed(button);
          }
        } else {
          // Value-only mode reports the button on every press, even when it is already held; the
          // image is still swapped only on the first.
          Command cmd = new Command();
          cmd.put("value",button);
          packets.add(cmd);
          shouldClick = true;
          if (!button_states.containsKey(button)) { button_states.put(button,true); button_pressed(button); }
        }
      }
    }
    // Releases are only reported in state mode, at the front of packets, ahead of this event's
    // presses. The button is removed before button_released, so the pad image shows only the
    // directions still held.
    if (releases.size() > 0) {
      Iterator<String> keys = releases.keySet().iterator();
      while(keys.hasNext()) {
        String k = keys.next();
        // addFirst puts each release ahead of the ones added before it, so releases come out in
        // reverse iteration order.
        if (stateevent) packets.addFirst(releases.get(k));
        button_states.remove(k);
        button_released(k);
      }
      releases.clear();
    }

    return packets.size();
  }

  public void processSensorEvent(SensorEvent event) {
    // We don't support sensors
  }

  public void timerCallback(int label,int extra) {
    // We don't implement our own timer
  }

  /**
   * While any finger is down, appends a value-only command per held button and returns true so the
   * caller keeps repeating; with no touches it adds nothing and returns false.
   */
  public boolean repeat(LinkedList<Command> packets) {
    if (touch_states.size() > 0) {
      Iterator<String> it = button_states.keySet().iterator();
      while(it.hasNext()) { 
        Command cmd = new Command();
        cmd.put("value",it.next());

        packets.add(cmd);
      }
      return true; 
    } else return false;
  }

  /**
   * True when the last process call reported a press.
   */
  public boolean shouldClick() { return shouldClick; }

  /**
   * reset runs before the sender is dropped because cancelKeys sends through it.
   */
  public void dispose() {
    reset();
    sender = null;
  }

  /**
   * Swaps in the pressed image. For a direction, the pad picture combines it with a held
   * perpendicular direction, so up with right held shows pad_up_right; right is checked before
   * left and up before down.
   */
  void button_pressed(String button) {
    if (!ready) { return; }
    if ("a".equals(button)) buttona.setImageDrawable(bitmaps.get("buttona_pressed"));
    else if ("b".equals(button)) buttonb.setImageDrawable(bitmaps.get("buttonb_pressed"));
    else if ("c".equals(button)) buttonc.setImageDrawable(bitmaps.get("buttonc_pressed"));
    else if ("start".equals(button)) start.setImageDrawable(bitmaps.get("start_pressed"));
    else if ("up".equals(button)) {
      if (button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_up_right"));
      else if (button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_up_left"));
      else pad.setImageDrawable(bitmaps.get("pad_up"));
    }
    else if ("down".equals(button)) {
      if (button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_down_right"));
      else if (button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_down_left"));
      else pad.setImageDrawable(bitmaps.get("pad_down"));
    }
    else if ("right".equals(button)) {
      if (button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up_right"));
      else if (button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down_right"));
      else pad.setImageDrawable(bitmaps.get("pad_right"));
    }
    else if ("left".equals(button)) {
      if (button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up_left"));
      else if (button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down_left"));
      else pad.setImageDrawable(bitmaps.get("pad_left"));
    }
  }
  
  /**
   * Runs after the name has left button_states, so the pad falls back to a remaining perpendicular
   * direction or to the plain pad. Example: with up and right held, releasing up shows pad_right.
   */
  void button_released(String button) {
    if (!ready) { return; }
    if ("a".equals(button)) buttona.setImageDrawable(bitmaps.get("buttona"));
    else if ("b".equals(button)) buttonb.setImageDrawable(bitmaps.get("buttonb"));
    else if ("c".equals(button)) buttonc.setImageDrawable(bitmaps.get("buttonc"));
    else if ("start".equals(button)) start.setImageDrawable(bitmaps.get("start"));
    else if ("up".equals(button)) {
      if (button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_right"));
      else if (button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_left"));
      else pad.setImageDrawable(bitmaps.get("pad"));
    }
    else if ("down".equals(button)) {
      if (button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_right"));
      else if (button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_left"));
      else pad.setImageDrawable(bitmaps.get("pad"));
    }
    else if ("right".equals(button)) {
      if (button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up"));
      else if (button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down"));
      else pad.setImageDrawable(bitmaps.get("pad"));
    }
    else if ("left".equals(button)) {
      if (button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up"));
      else if (button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down"));
      else pad.setImageDrawable(bitmaps.get("pad"));
    }
  }

  /**
   * Sends a PAD release straight through the sender for every held button and then forgets them
   * all; no images are swapped here.
   */
  void cancelKeys() {
    if (button_states.size() == 0) return;
    Iterator<String> keys = button_states.keySet().iterator();
    while(keys.hasNext()) {
      String key = keys.next();
      Command cmd = new Command();
      cmd.op = "PAD";
      cmd.put("value",key);
      cmd.put("state","released");
      sender.send(cmd);
    }
    button_states.clear();
  }

  /**
   * Builds each pad view the first time and reuses it later, so a view's size comes from the width
   * and height of the call that created it. ready stays false until every view exists, then a
   * ready EVENT goes to the sender. Always returns true; options are not read.
   */
  public boolean render(RelativeLayout l,int width,int height,JSONArray options) {
    this.width = width;
    this.height = height;
    ready = false;
    final ImageView bg = (ImageView)l.findViewById(R.id.bg);
    bg.setImageResource(R.drawable.pad_background);
    if (start == null) {
      start = new ImageView(l.getContext());
      start.setPadding(1,1,1,1);
      start.setScaleType(ScaleType.FIT_XY);
      bitmaps.put("start",l.getResources().getDrawable(R.drawable.pad_3btn_start));
      bitmaps.put("start_pressed",l.getResources().getDrawable(R.drawable.pad_3btn_start_pressed));
      start.setImageDrawable(bitmaps.get("start"));
      // Sizes are fractions of the area; at 1280 by 800, start is (int)190.35 = 190 by 55 pixels,
      // pinned bottom-left.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * 0.148712),(int)(height * 0.06875));
      lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.setMargins(5,0,0,5);
      l.addView(start,lp);
    }
    if (buttona == null) {
      buttona = new ImageView(l.getContext());
      buttona.setPadding(1,1,1,1);
      buttona.setScaleType(ScaleType.FIT_XY);
      bitmaps.put("buttona",l.getResources().getDrawable(R.drawable.pad_3btn_a));
      bitmaps.put("buttona_pressed",l.getResources().getDrawable(R.drawable.pad_3btn_a_pressed));
      buttona.setImageDrawable(bitmaps.get("buttona"));
      // At 1280 by 800 each action button is 518 by 235 pixels, with a top margin of 21 and a
      // right margin of 38.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * 0.405152),(int)(height * 0.29375));
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      /* top margin scales with the view width */
      lp.setMargins(0,(int)(width * 0.017),(int)(width * 0.03),0);
      // Ids 4, 5 and 6 let B sit BELOW A and C below B, stacking the three buttons down the right
      // edge.
      buttona.setId(4);
      l.addView(buttona,lp);
    }
    if (buttonb == null) {
      buttonb = new ImageView(l.getContext());
      buttonb.setPadding(1,1,1,1);
      buttonb.setScaleType(ScaleType.FIT_XY);
      bitmaps.put("buttonb",l.getResources().getDrawable(R.drawable.pad_3btn_b));
      bitmaps.put("buttonb_pressed",l.getResources().getDrawable(R.drawable.pad_3btn_b_pressed));
      buttonb.setImageDrawable(bitmaps.get("buttonb"));
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * 0.405152),(int)(height * 0.29375));
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.addRule(RelativeLayout.BELOW,4);
      lp.setMargins(0,5,(int)(width * 0.03),0);
      buttonb.setId(5);
      l.addView(buttonb,lp);
    }
    if (buttonc == null) {
      buttonc = new ImageView(l.getContext());
      buttonc.setPadding(1,1,1,1);
      buttonc.setScaleType(ScaleType.FIT_XY);
      bitmaps.put("buttonc",l.getResources().getDrawable(R.drawable.pad_3btn_c));
      bitmaps.put("buttonc_pressed",l.getResources().getDrawable(R.drawable.pad_3btn_c_pressed));
      buttonc.setImageDrawable(bitmaps.get("buttonc"));
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * 0.405152),(int)(height * 0.29375));
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.addRule(RelativeLayout.BELOW,5);
      lp.setMargins(0,5,(int)(width * 0.03),0);
      buttonc.setId(6);
      l.addView(buttonc,lp);
    }

    // One pad view whose image is swapped per direction; the drawables are cached in bitmaps.
    if (pad == null) {
      pad = new ImageView(l.getContext());
      pad.setPadding(1,1,1,1);
      pad.setScaleType(ScaleType.FIT_XY);
      bitmaps.put("pad",l.getResources().getDrawable(R.drawable.pad_default));
      bitmaps.put("pad_up",l.getResources().getDrawable(R.drawable.pad_up));
      bitmaps.put("pad_down",l.getResources().getDrawable(R.drawable.pad_down));
      bitmaps.put("pad_left",l.getResources().getDrawable(R.drawable.pad_left));
      bitmaps.put("pad_right",l.getResources().getDrawable(R.drawable.pad_right));
      bitmaps.put("pad_down_left",l.getResources().getDrawable(R.drawable.pad_down_left));
      bitmaps.put("pad_down_right",l.getResources().getDrawable(R.drawable.pad_down_right));
      bitmaps.put("pad_up_right",l.getResources().getDrawable(R.drawable.pad_up_right));
      bitmaps.put("pad_up_left",l.getResources().getDrawable(R.drawable.pad_up_left));
      pad.setImageDrawable(bitmaps.get("pad"));
      // At 1280 by 800 the pad is 587 by 653 pixels, centered vertically on the left.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * 0.4590164),(int)(height * 0.8167));
      lp.addRule(RelativeLayout.CENTER_VERTICAL);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.setMargins((int)(width * 0.03),0,0,0);
      l.addView(pad,lp);
    }
    ready = true;

    // Report that the screen is ready.
    Command cmd = new Command();
    cmd.op = "EVENT";
    cmd.put("name","ready");
    cmd.put("key","screen");
    sender.send(cmd);
    return true;
  }
}
