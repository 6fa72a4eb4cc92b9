/*
 * Draws an on-screen gamepad with a directional pad, four face buttons, start and select, and
 * turns touches on it into Command objects. render builds any missing image views and their
 * drawables, marks the pad ready and announces this through the sender. process then scales each
 * pointer's position to a fraction of the width and height and maps it to a region with
 * locatePress. It keeps two maps in step: which region each pointer covers, and which button names
 * are down. Those maps drive the queued press and release commands, the repeat output for held
 * buttons, and the pressed or normal images. reset sends releases for held keys and clears the
 * view fields, so render must run again before the pad is ready.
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
import java.util.LinkedList;

import org.json.simple.JSONArray;

/**
 * 4-Button pad layout
 */

public class Controller4Button implements Controller.Pad
{
    /**
     * Button names currently down, used as a set because every value is true. A name is added on
     * its first press and removed on release. This decides whether a press is new in state mode
     * and which pad image is shown.
     */
    private HashMap<String, Boolean> button_states = new HashMap<String, Boolean>(6);
    /**
     * Maps a pointer id to the region array that locatePress returned for it. An entry exists only
     * while that pointer sits on a button region.
     */
    private HashMap<Integer, String[]> touch_states = new HashMap<Integer, String[]>(6);
    private Controller.CommandSender sender;

    private ImageView settings; 
    private ImageView pad = null;
    private ImageView buttony = null;
    private ImageView buttonx = null;
    private ImageView buttonb = null;
    private ImageView buttona = null;
    private ImageView select = null;
    private ImageView start = null;
    /**
     * Drawables keyed by name. Each button has a normal and a "_pressed" image, and the pad has
     * "pad" plus eight direction images. The map is filled in render, and reset detaches and
     * clears it.
     */
    private HashMap<String, Drawable> bitmaps = new HashMap<String, Drawable>(20);

    /**
     * Pixel size of the pad area. Touch coordinates are divided by these to get the 0..1 fractions
     * that locatePress compares against. While they are zero, each division gives infinity or NaN,
     * no box matches, and no press registers.
     */
    private int width;
    private int height;
    /**
     * shouldClick is recomputed on every process call. configuring stays true from a settings tap
     * until reconfigure, which blocks repeated configure calls.
     */
    private boolean shouldClick, configuring;
    /**
     * Guards button_pressed and button_released, which touch the image view fields; those fields
     * are null before render builds them.
     */
    private boolean ready = false;
    
    /**
     * The sender receives the ready event and the key releases from cancelKeys directly, and is
     * asked to start configuration. Touch commands from process go to the caller's list instead.
     */
    public Controller4Button(Controller.CommandSender sender) {
        this.sender = sender;
        settings = null;
        configuring = false;
    }
    
    @Override
    public void reset() 
    {
        // Marks the pad not ready, so ready() reports false and image updates are skipped until
        // render runs again.
        ready = false;

        // Must run while sender is still set: it sends a released PAD command for each held button
        // and empties button_states.
        cancelKeys();

        if(pad != null) { App.nullViewDrawable(pad); pad = null; }
        if(buttonb != null) { App.nullViewDrawable(buttonb); buttonb = null; }
        if(buttona != null) { App.nullViewDrawable(buttona); buttona = null; }
        if(buttonx != null) { App.nullViewDrawable(buttonx); buttonx = null; }
        if(buttony != null) { App.nullViewDrawable(buttony); buttony = null; }
        if(select != null) { App.nullViewDrawable(select); select = null; }
        if(start != null) { App.nullViewDrawable(start); start = null; }
        if(settings != null) { App.nullViewDrawable(settings); settings = null; }


        // Detaching each drawable's callback unlinks it from the view it was drawn in before the
        // map is cleared.
        for(String s: bitmaps.keySet()) {
            Drawable d = bitmaps.get(s);
            if(d != null) d.setCallback(null);
        }
        bitmaps.clear();
        
    }

    @Override
    public boolean render(RelativeLayout v, int width, int height, JSONArray options)
    {
        // The new size only affects views created in this call. Views surviving from an earlier
        // render keep the layout params they were built with, so a size change needs reset first.
        this.width = width;
        this.height = height;
        // Cleared while views are built, so image updates wait until every field is set.
        ready = false;

        ((ImageView)v.findViewById(R.id.bg)).setImageResource(R.drawable.pad_background);

        // 0.351288 + 0.148712 = 0.5, so select ends 20 px left of the centre and start, 40 px to
        // its right, begins about 20 px right of it. For example, width 854 gives margin 279;
        // select is 127 wide and ends at 406, and start begins at 446, around the centre at 427.
        int margin = (int)(width * .351288) - 20;

        if(select == null)
        {
            select = new ImageView (v.getContext());
            select.setPadding(1,1,1,1);
            select.setScaleType(ScaleType.FIT_XY);
            
            bitmaps.put("select", v.getResources().getDrawable(R.drawable.pad_4btn_select));
            bitmaps.put("select_pressed", v.getResources().getDrawable(R.drawable.pad_4btn_select_pressed));
            select.setImageDrawable(bitmaps.get("select"));
            
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * .148712), (int)(height * .06875));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.setMargins(margin, 0, 20, 5);
            // Ids matter for layout: start's RIGHT_OF rule points at id 2 and buttonx's LEFT_OF
            // rule at id 5. Changing an id means changing the rule that refers to it.
            select.setId(2);
            v.addView(select,lp);
        }
        
        if(start == null)
        {
            start = new ImageView (v.getContext());
            start.setPadding(1,1,1,1);
            start.setScaleType(ScaleType.FIT_XY);

            bitmaps.put("start", v.getResources().getDrawable(R.drawable.pad_4btn_start));
            bitmaps.put("start_pressed", v.getResources().getDrawable(R.drawable.pad_4btn_start_pressed));
            start.setImageDrawable(bitmaps.get("start"));
            
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * .148712), (int)(height * .06875));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Places start to the right of the view with id 2, which is select.
            lp.addRule(RelativeLayout.RIGHT_OF, 2);
            lp.setMargins(40, 0, 0, 5);
            start.setId(1);
            v.addView(start,lp);
        }

        if(buttona == null)
        {
            buttona = new ImageView (v.getContext());
            buttona.setPadding(1,1,1,1);
            buttona.setBackgroundColor(0);
            buttona.setScaleType(ScaleType.FIT_XY);

            bitmaps.put("buttona", v.getResources().getDrawable(R.drawable.pad_4btn_a));
            bitmaps.put("buttona_pressed", v.getResources().getDrawable(R.drawable.pad_4btn_a_pressed));
            buttona.setImageDrawable(bitmaps.get("buttona"));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * .1861826), (int)(height * .3333333));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.setMargins(0, 0, (int)(width * .15), (int)(height * .06875));
            buttona.setId(4);
            v.addView(buttona,lp);
            buttona.bringToFront();
        }

        if(buttonb == null)
        {
            buttonb = new ImageView (v.getContext());
            buttonb.setBackgroundColor(0);
            buttonb.setPadding(1,1,1,1);
            buttonb.setScaleType(ScaleType.FIT_XY);

            bitmaps.put("buttonb", v.getResources().getDrawable(R.drawable.pad_4btn_b));
            bitmaps.put("buttonb_pressed", v.getResources().getDrawable(R.drawable.pad_4btn_b_pressed));
            buttonb.setImageDrawable(bitmaps.get("buttonb"));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * .1861826), (int)(height * .3333333));
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 0, 10, 0);
            buttonb.setId(5);
            v.addView(buttonb,lp);
        }

        if(buttonx == null)
        {
            buttonx = new ImageView (v.getContext());
            buttonx.setBackgroundColor(0);
            buttonx.setPadding(1,1,1,1);
            buttonx.setScaleType(ScaleType.FIT_XY);

            bitmaps.put("buttonx", v.getResources().getDrawable(R.drawable.pad_4btn_x));
            bitmaps.put("buttonx_pressed", v.getResources().getDrawable(R.drawable.pad_4btn_x_pressed));
            buttonx.setImageDrawable(bitmaps.get("buttonx"));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * .1861826), (int)(height * .3333333));
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            // Places X to the left of B (id 5), vertically centred, with a gap of 9% of the width
            // between them.
            lp.addRule(RelativeLayout.LEFT_OF, 5);
            lp.setMargins(0, 0, (int)(width * .09), 0);
            buttonx.setId(7);
            v.addView(buttonx,lp);
        }

        if(buttony == null)
        {
            buttony = new ImageView (v.getContext());
            buttony.setBackgroundColor(0);
            buttony.setPadding(1,1,1,1);
            buttony.setScaleType(ScaleType.FIT_XY);

            bitmaps.put("buttony", v.getResources().getDrawable(R.drawable.pad_4btn_y));
            bitmaps.put("buttony_pressed", v.getResources().getDrawable(R.drawable.pad_4btn_y_pressed));
            buttony.setImageDrawable(bitmaps.get("buttony"));
            
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * .1861826), (int)(height * .3333333));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.setMargins(0, (int)(height * .06875), (int)(width * .15), 0);
            buttony.setId(8);
            v.addView(buttony,lp);
        }

        // The pad view loads nine images, the neutral one and one per direction including
        // diagonals, which button_pressed and button_released choose between.
        if(pad == null)
        {
            pad = new ImageView (v.getContext());
            pad.setPadding(1,1,1,1);
            pad.setScaleType(ScaleType.FIT_XY);
            
            bitmaps.put("pad", v.getResources().getDrawable(R.drawable.pad_default));
            bitmaps.put("pad_up", v.getResources().getDrawable(R.drawable.pad_up));
            bitmaps.put("pad_down", v.getResources().getDrawable(R.drawable.pad_down));
            bitmaps.put("pad_left", v.getResources().getDrawable(R.drawable.pad_left));
            bitmaps.put("pad_right", v.getResources().getDrawable(R.drawable.pad_right));
            bitmaps.put("pad_down_left", v.getResources().getDrawable(R.drawable.pad_down_left));
            bitmaps.put("pad_down_right", v.getResources().getDrawable(R.drawable.pad_down_right));
            bitmaps.put("pad_up_right", v.getResources().getDrawable(R.drawable.pad_up_right));
            bitmaps.put("pad_up_left", v.getResources().getDrawable(R.drawable.pad_up_left));
            pad.setImageDrawable(bitmaps.get("pad"));
            
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(width * .4590164), (int)(height * .8167));
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins((int)(width * .03), 0, 0, 0);
            v.addView(pad,lp);
        }

        // Set only after all views exist, so button_pressed and button_released can rely on the
        // fields being non-null.
        ready = true;

        // Tells the receiver that the screen is ready. This command is sent at once through the
        // sender rather than queued like the touch commands.
        Command cmd = new Command();
        cmd.op = "EVENT";
        cmd.put("name", "ready");
        cmd.put("key", "screen");
        sender.send(cmd);


        return true;
    }

    /**
     * Caps how many pointers one event is scanned for. At most one press and one release are
     * recorded per pointer, so pcnt and rcnt stay at or below 10, inside the 14-slot arrays.
     */
    final static int MAX_SIM_TOUCHES = 10;

    @SuppressWarnings("incomplete-switch")
    @Override
    public int process(MotionEvent event, boolean stateevents, LinkedList<Command> pads)
    {
        // Reset per call so shouldClick() reflects only this event.
        shouldClick = false;

        final int action = event.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        final int cnt = event.getPointerCount();
        int pcnt = 0;
        int rcnt = 0;

        // Parallel arrays: released[k] with releasedids[k], and pressed[k] with pressedids[k],
        // pair a region array with its pointer id. The switch fills them and the passes below
        // consume them.
        Object[] released = new Object[14];
        Object[] pressed = new Object[14];

        int[] pressedids = new int[14];
        int[] releasedids = new int[14];

        // Every pointer in the event is visited, but for POINTER_DOWN and POINTER_UP only the
        // pointer that changed is acted on.
        for(int i=0; i<cnt && i < MAX_SIM_TOUCHES; i++) {
            switch(actionCode) {
                case MotionEvent.ACTION_DOWN:
                {
                    // ACTION_DOWN records a press without checking touch_states. Any older entry
                    // for the same id is overwritten when the press is stored below.
                    final int pid = event.getPointerId(i);
                    float x = event.getX(i) / width;
                    float y = event.getY(i) / height;
                    String[] buttons = locatePress(x,y);

                    if(buttons != null) {
                        pressedids[pcnt] = pid;
                        pressed[pcnt] = buttons;
                        pcnt ++;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {

                    final int pid = event.getPointerId(i);
                    float x = event.getX(i) / width;
                    float y = event.getY(i) / height;
                    String[] buttons = locatePress(x,y);

                    if(buttons != null) {
                        if(!touch_states.containsKey(pid)) {
                            pressedids[pcnt] = pid;
                            pressed[pcnt] = buttons;
                            pcnt ++;
                        } else {
                            // The comparison is by reference. locatePress returns one of the App
                            // fields, so staying in the same region yields the same array and
                            // nothing is queued. Crossing into another region queues a release of
                            // the old array and a press of the new one.
                            if(touch_states.get(pid) != buttons) {
                                releasedids[rcnt] = pid;
                                released[rcnt] = touch_states.remove(pid);
                                rcnt++;

                                pressedids[pcnt] = pid;
                                pressed[pcnt] = buttons;
                                pcnt ++;
                            }
                        }
                    } else {
                        // Sliding off every region releases whatever the pointer held.
                        if(touch_states.containsKey(pid)) {
                            releasedids[rcnt] = pid;
                            released[rcnt] = touch_states.remove(pid);
                            rcnt++;
                        }
                    }
                }
                break;

                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // Decodes which pointer went down from the action bits, then acts only in the
                    // loop pass for that pointer so its own coordinates are used.
                    final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pid = event.getPointerId(index);
                    if(pid != event.getPointerId(i)) break;
                    float x = event.getX(i) / width;
                    float y = event.getY(i) / height;
                    String[] buttons = locatePress(x,y);

                    if(buttons != null) {
                        pressedids[pcnt] = pid;
                        pressed[pcnt] = buttons;
                        pcnt ++;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    // UP and CANCEL release every tracked pointer in the event, not only one.
                    final int pid = event.getPointerId(i);
                    if (touch_states.containsKey(pid)) {
                        releasedids[rcnt] = pid;
                        released[rcnt] = touch_states.remove(pid);
                        rcnt++;
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP:
                {
                    // POINTER_UP releases only the lifting pointer. The remaining passes find its
                    // entry already removed and do nothing.
                    final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pid = event.getPointerId(index);
                    if (touch_states.containsKey(pid)) {
                        releasedids[rcnt] = pid;
                        released[rcnt] = touch_states.remove(pid);
                        rcnt++;
                    }
                    break;
                }

            } // end switch
        }  // end for loop

        // Release commands keyed by button name, so two pointers releasing the same button yield
        // one command.
        HashMap<String, Command> releases = new HashMap<String, Command>(6);
        if(rcnt > 0)
        {
            // mark previously active buttons that aren't in target states
            for(int i=0; i<rcnt; i++) {
                String[] buttons = (String[])released[i];
                for(int j=0; j<buttons.length; j++)
                {
                    boolean held = false;
                    // touch_states already lacks the released pointers, so a button is released
                    // only when no other finger still covers it. For example, lifting one of two
                    // fingers resting on A keeps A down.
                    for(String[] down : touch_states.values()) if(Arrays.asList(down).contains(buttons[j])) held = true;
                    if(!held) {
                        Command cmd = new Command();
                        cmd.put("value", buttons[j]);
                        cmd.put("state", "released");
                        releases.put(buttons[j], cmd);
                    }
                }
            }
        }

        // process active buttons
        for(int i=0; i<pcnt; i++) {
            final int pid = pressedids[i];
            String[] buttons = (String[])pressed[i];
            // Stored before the button loop, replacing any earlier region for this pointer.
            touch_states.put(pid, buttons);
            for(int j=0; j<buttons.length; j++)
            {
                String button = buttons[j];

                // A button pressed again in this event cancels its pending release. Sliding
                // between two regions that share a button therefore keeps it down without a
                // release and press pair.
                releases.remove(button);

                // State mode queues a "pressed" command only on a button's first press. Plain mode
                // queues a value-only command on every event the button is covered, while the
                // image still changes only on the first press.
                if (stateevents) {
                    if(!button_states.containsKey(button))
                    {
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
                    if(!button_states.containsKey(button)) {
                        button_states.put(button, true);
                        button_pressed(button);
                    }
                }
            }           
        } // end for active touches

        // turn off states for any buttons not in target states
        if(releases.size() > 0) {
            // Every remaining release updates button_states and the image in both modes; only the
            // queued command depends on stateevents.
            for(String rel: releases.keySet()) {
                // Releases are sent in state mode only, at the head of the queue, so the receiver
                // sees them before any press from this same event. Order among several releases
                // follows HashMap iteration and is unspecified.
                if (stateevents) {
                    pads.addFirst(releases.get(rel));
                }
                // Removed before button_released so the pad image is chosen from the directions
                // still held. For example, releasing up while right is held shows pad_right.
                button_states.remove(rel);
                button_released(rel);
            }
            releases.clear();
        }
        // The count includes any commands the caller had already placed in pads.
        return pads.size();
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;   
    }

    /**
     * Bounds are strict, so a point exactly on an edge falls outside. The argument order is the x
     * range, then the y range.
     */
    boolean inBox(float x, float y, float x1, float x2, float y1, float y2)
    {
        return x > x1 && x < x2 && y > y1 && y < y2;
    }

    String[] locatePress(float x, float y)
    {
        // Boxes are tested in order and the first match wins, so diagonals come before the single
        // directions. For example, (0.25, 0.2) misses the four corner boxes and lands in the UP
        // box (x 0.175 to 0.326, y 0.102 to 0.296). A point in no box returns null.
        String[] button = null;
        // A tap on the visible gear box in the top-right corner starts configuration once and
        // returns null, so it never yields a button. configuring blocks further calls until
        // reconfigure.
        if(settings != null && settings.getVisibility() == View.VISIBLE && inBox(x, y, .95f, .996f,.006f, .085f) && !configuring)
        {
            configuring = true;
            sender.configure(this);
        }

        else if(inBox(x, y, .050f, .170f,.090f,.308f)) button = App.UP_LEFT;
        else if(inBox(x, y, .336f, .473f,.096f,.327f)) button = App.UP_RIGHT;
        else if(inBox(x, y, .041f, .178f,.635f,.879f)) button = App.DOWN_LEFT;
        else if(inBox(x, y, .333f, .477f,.627f,.883f)) button = App.DOWN_RIGHT;
        else if(inBox(x, y, .175f, .326f,.102f,.296f)) button = App.UP;
        else if(inBox(x, y, .174f, .325f,.696f,.892f)) button = App.DOWN;
        else if(inBox(x, y, .014f, .123f,.375f,.627f)) button = App.LEFT;
        else if(inBox(x, y, .365f, .484f,.373f,.623f)) button = App.RIGHT;
        else if(inBox(x, y, .533f, .683f,.923f,.985f)) button = App.START;
        else if(inBox(x, y, .327f, .471f,.923f,.985f)) button = App.SELECT;

        else if(inBox(x, y, .825f, .974f, .373f ,.635f)) button = App.B;
        else if(inBox(x, y, .541f, .685f, .373f ,.635f)) button = App.X;
        else if(inBox(x, y, .678f, .831f, .635f ,.913f)) button = App.A;
        else if(inBox(x, y, .678f, .831f, .098f ,.373f)) button = App.Y;

        return button;
    }

    @Override
    public boolean repeat(LinkedList<Command> keys) 
    {
        // Repeats only while some pointer is on a region. It then queues a value-only command for
        // every held button and returns true; otherwise it adds nothing and returns false.
        if(touch_states.size() > 0) {

            for(String button: button_states.keySet()) {
                Command cmd = new Command();
                cmd.put("value", button);
                keys.add(cmd);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldClick() {
        // Reports whether the last process call queued a press command.
        return shouldClick;
    }

    @Override
    public void dispose() 
    {
        // reset runs before sender is nulled because cancelKeys sends through it.
        reset();
        this.sender = null;
    }


    /**
     * Sets the pressed image for the named control; names not listed here change nothing. For a
     * direction, a held perpendicular direction selects the diagonal image, e.g. up with right
     * held shows pad_up_right.
     */
    void button_pressed(String button)
    {
        if(ready)
        {
            if("a".equals(button)) buttona.setImageDrawable(bitmaps.get("buttona_pressed"));
            else if("b".equals(button)) buttonb.setImageDrawable(bitmaps.get("buttonb_pressed"));
            else if("x".equals(button)) buttonx.setImageDrawable(bitmaps.get("buttonx_pressed"));
            else if("y".equals(button)) buttony.setImageDrawable(bitmaps.get("buttony_pressed"));
            else if("start".equals(button)) start.setImageDrawable(bitmaps.get("start_pressed"));
            else if("select".equals(button)) select.setImageDrawable(bitmaps.get("select_pressed"));
            else if("up".equals(button))
            {
                if(button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_up_right"));
                else if(button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_up_left"));
                else pad.setImageDrawable(bitmaps.get("pad_up"));
            }
            else if("down".equals(button))
            {
                if(button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_down_right"));
                else if(button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_down_left"));
                else pad.setImageDrawable(bitmaps.get("pad_down"));
            }
            else if("right".equals(button))
            {
                if(button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up_right"));
                else if(button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down_right"));
                else pad.setImageDrawable(bitmaps.get("pad_right"));
            }
            else if("left".equals(button))
            {
                if(button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up_left"));
                else if(button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down_left"));
                else pad.setImageDrawable(bitmaps.get("pad_left"));
            }
        }
    }

    /**
     * Restores the normal image. For a direction, a remaining perpendicular direction keeps its
     * single-direction image; otherwise the neutral pad returns.
     */
    void button_released(String button)
    {
        if(ready)
        {
            if("a".equals(button)) buttona.setImageDrawable(bitmaps.get("buttona"));
            else if("b".equals(button)) buttonb.setImageDrawable(bitmaps.get("buttonb"));
            else if("x".equals(button)) buttonx.setImageDrawable(bitmaps.get("buttonx"));
            else if("y".equals(button)) buttony.setImageDrawable(bitmaps.get("buttony"));
            else if("select".equals(button)) select.setImageDrawable(bitmaps.get("select"));
            else if("start".equals(button)) start.setImageDrawable(bitmaps.get("start"));
            else if("up".equals(button))
            {
                if(button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_right"));
                else if(button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_left"));
                else pad.setImageDrawable(bitmaps.get("pad"));
            }
            else if("down".equals(button))
            {
                if(button_states.containsKey("right")) pad.setImageDrawable(bitmaps.get("pad_right"));
                else if(button_states.containsKey("left")) pad.setImageDrawable(bitmaps.get("pad_left"));
                else pad.setImageDrawable(bitmaps.get("pad"));
            }
            else if("right".equals(button))
            {
                if(button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up"));
                else if(button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down"));
                else pad.setImageDrawable(bitmaps.get("pad"));
            }
            else if("left".equals(button))
            {
                if(button_states.containsKey("up")) pad.setImageDrawable(bitmaps.get("pad_up"));
                else if(button_states.containsKey("down")) pad.setImageDrawable(bitmaps.get("pad_down"));
                else pad.setImageDrawable(bitmaps.get("pad"));
            }
        }
    }
    
    @Override
    public void processSensorEvent(SensorEvent event)
    {
        
    }

    @Override
    public boolean requireSensor(int type)
    {
        // Returns false for every sensor type, so this pad asks for no sensor; its sensor and
        // timer callbacks do nothing.
        return false;
    }

    @Override
    public void timerCallback(int label, int extra)
    {
        
    }
    @Override
    public void reconfigure() {

        // Clears the flag set by a settings tap so the gear can start configuration again.
        configuring = false;
    }

    @Override
    public void deactivateSettingsButton()
    {
        if(settings != null)
        {
            // GONE hides the gear and also makes locatePress ignore its box, since that check
            // requires the gear to be visible.
            settings.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void activateSettingsButton()
    {
        if(settings == null)
        {
            // Needs a prior render, because the gear is added to the same layout as start, so
            // start must exist. It is a fixed 36 by 36 pixels at the top right.
            RelativeLayout v = (RelativeLayout)start.getParent();
            settings = new ImageView (v.getContext());
            settings.setPadding(1,1,1,1);
            settings.setScaleType(ScaleType.FIT_XY);        
            settings.setImageDrawable(v.getResources().getDrawable(R.drawable.icon_gear));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(36,36);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 2, 2, 0);
            v.addView(settings, lp);
            
        } else
        {
            // Later calls only show the existing gear again.
            settings.setVisibility(View.VISIBLE);
        }
    }

    void cancelKeys()
    {
        // Releases are sent at once through the sender with op PAD, not queued like process
        // output, and the images are not reset here.
        if(button_states.size() == 0) return;

        for(String key: button_states.keySet()) {
            Command cmd = new Command();
            cmd.op = "PAD";
            cmd.put("value", key);
            cmd.put("state", "released");    
            sender.send(cmd);
        }
        button_states.clear();
    }

    @Override
    public boolean ready()
    {
        // True only from the end of a render until the next reset or render.
        return ready;
    }
}
