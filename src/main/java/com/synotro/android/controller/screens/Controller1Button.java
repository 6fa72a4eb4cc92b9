/*
 * An on-screen gamepad with a d-pad, an A button, a start button and an optional gear icon, which
 * turns touch events into Command objects. render builds the image views and their drawables, then
 * sends a ready event through the sender. process maps each pointer's position to a button array
 * via locatePress. It keeps pointer-to-buttons in touch_states and held buttons in button_states,
 * appends press and release Commands to the caller's queue and swaps the pressed or released
 * images. repeat re-sends held buttons, and reset and cancelKeys send releases and drop the views.
 * Images only change after render has set ready.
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

public class Controller1Button implements Controller.Pad { 
	private Controller.CommandSender sender;
    private boolean ready;
 
    /**
     * Only the keys matter, since every value put is true. A key is present exactly while that
     * button counts as held, and repeat and cancelKeys iterate these keys.
     */
    private HashMap<String,Boolean> button_states = new HashMap<String,Boolean>(6); // button_name => true is down
    /**
     * A pointer is tracked only while it sits over a button region. Its value is the very array
     * locatePress returned for that region.
     */
    private HashMap<Integer,String[]> touch_states = new HashMap<Integer,String[]>(6); //  pointer id => button names
 
    private ImageView pad = null;
    private ImageView start = null;
    private ImageView buttona = null;
    private ImageView settings = null;
    /**
     * Set by process whenever it emits a press, and read through shouldClick().
     */
    private boolean shouldClick;
    /**
     * Used to turn raw touch pixels into 0..1 fractions for locatePress, e.g. x 640 on a 1280-wide
     * screen becomes 0.5.
     */
    private int width;
    private int height;
    /**
     * Stays true after the gear starts configuration, so later touches on the gear do nothing
     * until reconfigure clears it.
     */
    private boolean configuring;
    /**
     * Drawables keyed by name such as "pad_up_left", filled in render and looked up by
     * button_pressed and button_released.
     */
    private HashMap<String,Drawable> bitmaps = new HashMap<String,Drawable>(20);

    /**
     * ready starts false, so no image is swapped until render finishes.
     */
    public Controller1Button(Controller.CommandSender sender){
        this.sender = sender;
        this.configuring = false;
    }

    public void reset(){
        this.ready = false;
        // Must run while sender is still set, because cancelKeys sends through it; dispose clears
        // sender only after this call.
        this.cancelKeys();

        // Each view reference is set to null so the next render builds a fresh view and reloads
        // its drawables.
        if(pad != null){
        App.nullViewDrawable(pad);
        this.pad = null;
        }
        if(buttona != null){
        App.nullViewDrawable(buttona);
        this.buttona = null;
        }
        if(start != null){
        App.nullViewDrawable(start);
        this.start = null;
        }

        if(settings != null){
        App.nullViewDrawable(settings);
        this.settings = null;
        }
        // Setting each drawable's callback to null detaches it from the view it was drawn in
        // before the map is emptied.
        Iterator<String> it = bitmaps.keySet().iterator();
        while(it.hasNext()){
        Drawable bmp = bitmaps.get(it.next());
        if(bmp != null) bmp.setCallback(null);
        }
        bitmaps.clear();
    }

    /**
     * Each view is built only if its field is null, so a second render without reset just stores
     * the new size, re-sends the ready event and returns true. Sizes are screen fractions: on a
     * 1280x720 screen the start view is (int)(1280*0.148712)=190 by (int)(720*0.06875)=49 pixels.
     */
    public boolean render(RelativeLayout v,int screenWidth,int screenHeight,JSONArray buttons){
        this.width = screenWidth;
        this.height = screenHeight;
        ready = false;
 
        ((ImageView)v.findViewById(R.id.bg)).setImageResource(R.drawable.pad_background);
 
        if(start == null){
        start = new ImageView(v.getContext());
        start.setPadding(1, 1, 1, 1);
        start.setScaleType(ScaleType.FIT_XY);
        bitmaps.put("start",v.getResources().getDrawable(R.drawable.pad_1btn_start));
        bitmaps.put("start_pressed",v.getResources().getDrawable(R.drawable.pad_1btn_start_pressed));
        start.setImageDrawable(bitmaps.get("start"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(screenWidth*0.148712),(int)(screenHeight*0.068750));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(5,0,0,5);
        v.addView(start, lp);
        }
 
        if(buttona == null){
        buttona = new ImageView(v.getContext());
        buttona.setPadding(1, 1, 1, 1);
        buttona.setScaleType(ScaleType.FIT_XY);
        bitmaps.put("buttona",v.getResources().getDrawable(R.drawable.pad_1btn_a));
        bitmaps.put("buttona_pressed",v.getResources().getDrawable(R.drawable.pad_1btn_a_pressed));
        buttona.setImageDrawable(bitmaps.get("buttona"));
        // The A view and the pad get the same box, e.g. (int)(1280*0.4590164)=587 by
        // (int)(720*0.8167)=588 on 1280x720, with a side margin of (int)(1280*0.03)=38.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(screenWidth*0.4590164),(int)(screenHeight*0.816700));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0,0,(int)(screenWidth*0.030000),0);
        v.addView(buttona, lp);
        }
 
        if(pad == null){
        pad = new ImageView(v.getContext());
        pad.setPadding(1, 1, 1, 1);
        pad.setScaleType(ScaleType.FIT_XY);
        bitmaps.put("pad",v.getResources().getDrawable(R.drawable.pad_default));
        bitmaps.put("pad_up",v.getResources().getDrawable(R.drawable.pad_up));
        bitmaps.put("pad_down",v.getResources().getDrawable(R.drawable.pad_down));
        bitmaps.put("pad_left",v.getResources().getDrawable(R.drawable.pad_left));
        bitmaps.put("pad_right",v.getResources().getDrawable(R.drawable.pad_right));
        bitmaps.put("pad_down_left",v.getResources().getDrawable(R.drawable.pad_down_left));
        bitmaps.put("pad_down_right",v.getResources().getDrawable(R.drawable.pad_down_right));
        bitmaps.put("pad_up_right",v.getResources().getDrawable(R.drawable.pad_up_right));
        bitmaps.put("pad_up_left",v.getResources().getDrawable(R.drawable.pad_up_left));
        pad.setImageDrawable(bitmaps.get("pad"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(screenWidth*0.4590164),(int)(screenHeight*0.816700));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins((int)(screenWidth*0.030000),0,0,0);
        v.addView(pad, lp);
        }
 
        // Set only after all views exist, because button_pressed and button_released dereference
        // them whenever ready is true.
        ready = true;
        // Warn server that screen is ready
 
        Command cmd = new Command();
        // The only message render sends is an EVENT with name "ready" and key "screen".
        cmd.op = "EVENT";
        cmd.put("name","ready");
        cmd.put("key","screen");
        sender.send(cmd);
        return true;
    }

    /**
     * Works in two passes. The switch collects per-pointer presses and releases, then they are
     * turned into Commands. With stateevents, a button gives one "pressed" Command when it first
     * goes down and one "released" when nothing holds it. Otherwise a stateless Command is added
     * for every recorded press and no release is queued. The result is the full queue size,
     * including entries the caller already had.
     */
    public int process(MotionEvent event,boolean stateevents,LinkedList<Command> pads){
        shouldClick = false;
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        int cnt = event.getPointerCount();
        int pid;
        float x,y;
        int i;

        int pcnt = 0;
        int rcnt = 0;
        Object[] released = new Object[14];
        Object[] pressed = new Object[14];
        int[] pressedids = new int[14];
        int[] releasedids = new int[14];


        // At most 10 pointers are examined, and each iteration records at most one press and one
        // release, so the 14-slot arrays cannot overflow.
        for(i=0;i<cnt && i<10;i++){
            switch(actionCode){
            case MotionEvent.ACTION_DOWN:
                // New touch-down event
                pid = event.getPointerId(i);
                // Coordinates are fractions of the size given to render or setSize. A zero width
                // or height gives infinity or NaN, which matches no box.
                x = event.getX(i) / width;
                y = event.getY(i) / height;
                String[] buttons;
                if( (buttons = locatePress(x,y) )!= null) {
                    pressedids[pcnt] = pid;
                    pressed[pcnt] = buttons;
                    pcnt++;
                }
                break;
            // ACTION_POINTER_DOWN carries the pointer index in the action bits, so only the loop
            // pass whose pointer id matches it records anything.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Non-primary touch-down
                pid = event.getPointerId( (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT );
                // Every other pass breaks here. That makes the loop do the work once, for the new
                // pointer only.
                if(pid != event.getPointerId(i)) break;
                x = event.getX(i) / width;
                y = event.getY(i) / height;
                if( (buttons = locatePress(x,y) )!= null){
                    pressedids[pcnt] = pid;
                    pressed[pcnt] = buttons;
                    pcnt++;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Touch movement
                pid = event.getPointerId(i);
                x = event.getX(i) / width;
                y = event.getY(i) / height;
                // Because locatePress returns the App arrays themselves, the reference comparison
                // below tells whether the pointer moved into another region. In that case the old
                // region is released and the new one pressed; sliding from the up box into the
                // up-right box releases App.UP and presses App.UP_RIGHT.
                if( (buttons = locatePress(x,y) )!= null){
                    if(!touch_states.containsKey(pid)){
                        pressedids[pcnt] = pid;
                        pressed[pcnt] = buttons;
                        pcnt++;
                    }else if(touch_states.get(pid) != buttons){
                        // remove from touch_states
                        releasedids[rcnt] = pid;
                        released[rcnt] = touch_states.remove(pid);
                        rcnt++;
                        // add to events
                        pressedids[pcnt] = pid;
                        pressed[pcnt] = buttons;
                        pcnt++;
                    }
                }else{
                    // Finger moved off dpad command
                    if(touch_states.containsKey(pid)){
                        releasedids[rcnt] = pid;
                        released[rcnt] = touch_states.remove(pid);
                        rcnt++;
                    }
                }
                break;

            // Only the lifted pointer is released. Later passes find its id already removed, so it
            // is counted once.
            case MotionEvent.ACTION_POINTER_UP:
                // Non-main pointer moving up
                pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                if(touch_states.containsKey(pid)){
                    releasedids[rcnt] = pid;
                    released[rcnt] = touch_states.remove(pid);
                    rcnt++;
                }
                break;

            // ACTION_UP and ACTION_CANCEL end the gesture, so every tracked pointer seen in the
            // loop is released.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pointer UP
                pid = event.getPointerId(i);
                if(touch_states.containsKey(pid)){
                    releasedids[rcnt] = pid;
                    released[rcnt] = touch_states.remove(pid);
                    rcnt++;
                }
                break;
            }
        }

        // Keyed by button name, so the same button released by two pointers collapses to one
        // entry. The released pointers are already gone from touch_states, but new presses are not
        // yet added. A button still covered by any remaining tracked pointer is therefore not
        // released.
        HashMap<String,Command> releases = new HashMap<String,Command>(6);
        int j;
        String[] buttons;
        String button;
        if(rcnt > 0){
            for(i=0;i<rcnt;i++){
                buttons = (String[]) released[i];
                for(j=0;j<buttons.length;j++){
                    boolean held = false;
                    for(String[] down : touch_states.values()) if(Arrays.asList(down).contains(buttons[j])) held = true;
                    if( held == false){
                    Command cmd = new Command();
                    cmd.put("value",buttons[j]);
                    cmd.put("state","released");
                    releases.put(buttons[j], cmd);
                    }
                }
            }
        }

        Command cmd;

        for(i=0;i<pcnt;i++){
            pid = pressedids[i];
            buttons = (String[]) pressed[i];
            // start tracking touch_states
            touch_states.put(pid, buttons);
            for(j=0;j<buttons.length;j++){
                button = buttons[j];
                // A button that is both released and pressed in the same event is dropped from
                // releases. For example, a pointer moving between two regions that share a button
                // keeps that button held with no release sent.
                releases.remove(button);
                // In state mode, a button already in button_states sends nothing more until it is
                // released. Non-state mode sends a plain Command on every recorded press, but
                // still updates button_states for drawing and repeat.
                if(stateevents){
                    if(button_states.containsKey(button) == false){
                    // new press
                    button_states.put(button, true);
                    shouldClick = true;
                    cmd = new Command();
                    cmd.put("value",button);
                    cmd.put("state","pressed");
                    pads.add(cmd);
                    // Called after the put. The drawing logic then checks other held directions to
                    // pick a diagonal image.
                    button_pressed(button);
                    }
                }else{
                    cmd = new Command();
                    cmd.put("value",button);
                    pads.add(cmd);
                    shouldClick = true;
                    if(button_states.containsKey(button) == false){
                    // new press
                    button_states.put(button, true);
                    button_pressed(button);
                    }
                }
            }
        }

        if(releases.size() > 0){
            Iterator<String> it = releases.keySet().iterator();
            String rel;
            while(it.hasNext()){
                rel =  it.next();
                // Releases are sent in state mode only, at the front of the queue, ahead of the
                // presses added above; among themselves they follow HashMap order, which is
                // unspecified.
                if(stateevents) pads.addFirst(releases.get(rel));
                // Removed before button_released, so the image falls back to whichever direction
                // is still held.
                button_states.remove(rel);
                button_released(rel);
            }
            releases.clear();
        }

        return pads.size();
    }

    /**
     * Changes only how touches are normalised. Views already built keep the sizes computed in
     * render.
     */
    public void setSize(int screenWidth,int screenHeight){
        this.width = screenWidth;
        this.height = screenHeight;
    }

    /**
     * Bounds are strict, so a point exactly on an edge is outside. The argument order is x-range
     * then y-range.
     */
    boolean inBox(float x,float y,float x1,float x2,float y1,float y2){
        return x > x1 && x < x2 && y > y1 && y < y2;
    }

    /**
     * Returns null for the gear touch and for any point outside all boxes, and the caller then
     * records nothing for that pointer. The gear box near the top right only counts while the gear
     * is visible and no configuration is running; hitting it sets configuring and calls
     * sender.configure(this) once.
     */
    String[] locatePress(float x,float y){
        if(settings != null && settings.getVisibility() == View.VISIBLE && inBox(x,y, 0.95f, 0.996f, 0.006f, 0.085f) && !configuring){
            configuring = true;
            sender.configure(this);
            return null;
        }
        // The first matching box wins, with diagonals tested before the four directions and then A
        // and start. For example, (0.1, 0.2) lies inside 0.05–0.17 by 0.09–0.308 and returns
        // App.UP_LEFT.
        return inBox(x,y,0.050000f,0.170000f,0.090000f,0.308000f) ? App.UP_LEFT:
        inBox(x,y,0.336000f,0.473000f,0.096000f,0.327000f) ? App.UP_RIGHT : //up-right
        inBox(x,y,0.041000f,0.178000f,0.635000f,0.879000f) ? App.DOWN_LEFT :   //down-left
        inBox(x,y,0.333000f,0.477000f,0.627000f,0.883000f) ? App.DOWN_RIGHT :

        inBox(x,y,0.175000f,0.326000f,0.102000f,0.296000f) ? App.UP:
        inBox(x,y,0.174000f,0.325000f,0.696000f,0.892000f) ? App.DOWN:
        inBox(x,y,0.014000f,0.123000f,0.375000f,0.627000f) ? App.LEFT:
        inBox(x,y,0.365000f,0.484000f,0.373000f,0.623000f) ? App.RIGHT:

        inBox(x,y,0.535000f,0.945000f,0.125000f,0.867000f) ? App.A:
        inBox(x,y,0.006000f,0.153000f,0.921000f,0.988000f) ? App.START:
        null;
    }


    /**
     * Adds one stateless Command per held button while any pointer is tracked. It returns true
     * whenever touch_states is non-empty, even if button_states is empty and nothing was added.
     */
    public boolean repeat(LinkedList<Command> keys){
        if(touch_states.size() > 0){
        Iterator<String> it = button_states.keySet().iterator();
        Command cmd;
        while(it.hasNext()){
            cmd = new Command();
            cmd.put("value",it.next());
            keys.add(cmd);
        }
        return true;
        }
        return false;
    }

    /**
     * Reflects only the most recent process call, which resets it to false at its start.
     */
    public boolean shouldClick(){return shouldClick;}

    /**
     * reset runs first, so held buttons are released through the sender before it is dropped.
     */
    public void dispose(){
        this.reset();
        this.sender = null;
    }

    /**
     * Only "a", "start" and the four direction names change an image; any other name does nothing.
     * A direction combines with a held perpendicular one: pressing "up" while "right" is in
     * button_states shows pad_up_right. A check for "right" comes before "left", so with both held
     * the right-hand diagonal wins.
     */
    void button_pressed(String button){
        if(ready){
        if("a".equals(button)){
            buttona.setImageDrawable(bitmaps.get("buttona_pressed"));
        }else if("start".equals(button)){
            start.setImageDrawable(bitmaps.get("start_pressed"));
        }else if("up".equals(button)){
            if(button_states.containsKey("right")){
            pad.setImageDrawable(bitmaps.get("pad_up_right"));
            }else if(button_states.containsKey("left")){
            pad.setImageDrawable(bitmaps.get("pad_up_left"));
            }else pad.setImageDrawable(bitmaps.get("pad_up"));
        }else if("down".equals(button)){
            if(button_states.containsKey("right")){
            pad.setImageDrawable(bitmaps.get("pad_down_right"));
            }else if(button_states.containsKey("left")){
            pad.setImageDrawable(bitmaps.get("pad_down_left"));
            }else pad.setImageDrawable(bitmaps.get("pad_down"));
        }else if("right".equals(button)){
            if(button_states.containsKey("up")){
            pad.setImageDrawable(bitmaps.get("pad_up_right"));
            }else if(button_states.containsKey("down")){
            pad.setImageDrawable(bitmaps.get("pad_down_right"));
            }else pad.setImageDrawable(bitmaps.get("pad_right"));
        }else if("left".equals(button)){
            if(button_states.containsKey("up")){
            pad.setImageDrawable(bitmaps.get("pad_up_left"));
            }else if(button_states.containsKey("down")){
            pad.setImageDrawable(bitmaps.get("pad_down_left"));
            }else pad.setImageDrawable(bitmaps.get("pad_left"));
        }
        }
    }

    /**
     * Runs after the button left button_states, so the pad shows what is still held. Releasing
     * "up" with "left" held shows pad_left; with nothing held it shows the plain pad.
     */
    void button_released(String button){
        if(ready){
        if("a".equals(button)){
            buttona.setImageDrawable(bitmaps.get("buttona"));
        }else if("start".equals(button)){
            start.setImageDrawable(bitmaps.get("start"));
        }else if("up".equals(button)){
            if(button_states.containsKey("right")){
            pad.setImageDrawable(bitmaps.get("pad_right"));
            }else if(button_states.containsKey("left")){
            pad.setImageDrawable(bitmaps.get("pad_left"));
            }else pad.setImageDrawable(bitmaps.get("pad"));
        }else if("down".equals(button)){
            if(button_states.containsKey("right")){
            pad.setImageDrawable(bitmaps.get("pad_right"));
            }else if(button_states.containsKey("left")){
            pad.setImageDrawable(bitmaps.get("pad_left"));
            }else pad.setImageDrawable(bitmaps.get("pad"));
        }else if("right".equals(button)){
            if(button_states.containsKey("up")){
            pad.setImageDrawable(bitmaps.get("pad_up"));
            }else if(button_states.containsKey("down")){
            pad.setImageDrawable(bitmaps.get("pad_down"));
            }else pad.setImageDrawable(bitmaps.get("pad"));
        }else if("left".equals(button)){
            if(button_states.containsKey("up")){
            pad.setImageDrawable(bitmaps.get("pad_up"));
            }else if(button_states.containsKey("down")){
            pad.setImageDrawable(bitmaps.get("pad_down"));
            }else pad.setImageDrawable(bitmaps.get("pad"));
        }
        }
    }

    /**
     * This pad uses no sensor data, so sensor events are ignored and requireSensor is false for
     * any s.
     */
    public void processSensorEvent(SensorEvent event){}


    public boolean requireSensor(int s){return false;}

    /**
     * No timed behaviour: the callback does nothing.
     */
    public void timerCallback(int s1,int s2){}

    /**
     * Clears the flag set in locatePress, so the gear can start configuration again.
     */
    public void reconfigure(){
        this.configuring = false;
    }

    public boolean ready(){return this.ready;}

    /**
     * The view is hidden, not removed, so activateSettingsButton can show it again.
     */
    public void deactivateSettingsButton(){
        if(settings != null)
        settings.setVisibility(View.GONE);
    }

    /**
     * The parent layout is taken from the start view, so render must have built start first. The
     * gear is a fixed 36x36 pixels with a 2-pixel margin, not scaled to the screen.
     */
    public void activateSettingsButton(){
        if(settings == null){
        RelativeLayout v = (RelativeLayout) start.getParent();
        settings = new ImageView(v.getContext());
        settings.setPadding(1, 1, 1, 1);
        settings.setScaleType(ScaleType.FIT_XY);
        settings.setImageDrawable(v.getResources().getDrawable(R.drawable.icon_gear));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(36,36);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0,2,2,0);
        v.addView(settings, lp);
        }else{
        settings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a PAD "released" Command for each held button straight through the sender, bypassing
     * any queue, then forgets them all. touch_states is left as it is. The order follows HashMap
     * iteration, which is unspecified.
     */
    void cancelKeys(){

        if(button_states.size() == 0)return;
        Command cmd;
        Iterator<String> it = button_states.keySet().iterator();
        while(it.hasNext()){
        cmd = new Command();
        cmd.op = "PAD";
        cmd.put("value",it.next());
        cmd.put("state","released");
        sender.send(cmd);
        }
        button_states.clear();
    }

}
