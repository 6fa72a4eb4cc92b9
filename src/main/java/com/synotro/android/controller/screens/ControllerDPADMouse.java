/*
 * Turns touches on a screen into gamepad and mouse commands: the left half holds a directional pad
 * and a start button, and the right half acts as a touchpad that moves and clicks a mouse. render
 * builds the views and announces readiness. After that, process maps each MotionEvent to pad press
 * and release Commands added to the caller's list, while taps and drags on the right half go
 * straight to the sender as mouse commands. Per-pointer button sets in touch_states and held
 * buttons in button_states are shared by process, repeat, cancelKeys and the image-swapping
 * helpers.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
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
import java.util.LinkedList;

import org.json.simple.JSONArray;

public class ControllerDPADMouse implements Controller.Pad
{

    /**
     * Largest per-axis pixel delta sendMouseMove will forward; any larger step is dropped as a
     * jump.
     */
    private static final int MAX_MOUSE_JUMP = 30;
    /**
     * A drag must move more than this many pixels on some axis before a mouse move is sent.
     */
    private static final int MIN_MOUSE_JUMP = 1;
    /**
     * Set during each process call when a button newly goes down, and read afterwards through
     * shouldClick().
     */
    private boolean shouldClick;
    /**
     * False until render has created the views; button_pressed and button_released do nothing
     * while it is false, because pad and start may still be null.
     */
    private boolean ready;

    /**
     * Receives touches only when process sees them in the right-half touchpad area. A confirmed
     * single tap becomes a left click and a double tap becomes a double click, both sent directly
     * through the sender.
     */
    private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            sendDoubleClick();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            sendLeftClick();
            return true;
        }
    });

    /**
     * lastX and lastY are raw pixel positions of the pointer tracked as the mouse, not fractions.
     * lastPid holds that pointer's id as a float, and -1 means no pointer is being tracked.
     */
    private float lastX, lastY, lastPid;
    /**
     * Buttons currently reported as pressed; only the keys matter. A button stays here until no
     * pointer holds it any more.
     */
    private HashMap<String, Boolean> button_states = new HashMap<String, Boolean>(6);
    /**
     * Maps each pointer id to the button array returned by locatePress for the control it is on.
     */
    private HashMap<Integer, String[]> touch_states = new HashMap<Integer, String[]>(6);
    private Controller.CommandSender sender;
    private ImageView pad = null;
    private ImageView start = null;

    /**
     * Named drawables loaded by render and looked up by the image-swapping helpers; reset detaches
     * their callbacks and clears the map.
     */
    private HashMap<String, Drawable> bitmaps = new HashMap<String, Drawable>(20);
    /**
     * Screen size in pixels; process divides touch coordinates by these, so both must be non-zero
     * before touches arrive.
     */
    private int width;
    private int height;

    /**
     * True from the moment a settings-button touch calls sender.configure until reconfigure is
     * called, so held or repeated touches do not open configuration again.
     */
    private boolean configuring;
    private ImageView settings;

    public ControllerDPADMouse(Controller.CommandSender sender)
    {
        lastPid = -1.0f;
        this.sender = sender;
        configuring = false;
        settings = null;
    }

    /**
     * cancelKeys must run before the views are dropped, and it uses sender, so dispose calls this
     * before clearing sender.
     */
    public void reset()
    {
        ready = false;
        cancelKeys();
        touch_states.clear();
        if (pad != null)
        {
            App.nullViewDrawable(pad);
            pad = null;
        }
        if (start != null)
        {
            App.nullViewDrawable(start);
            start = null;
        }
        if (settings != null)
        {
            App.nullViewDrawable(settings);
            settings = null;
        }
        Drawable d;
        // Detaching each drawable's callback stops it from keeping a reference to the view it was
        // last shown in.
        for (String name : bitmaps.keySet())
        {
            d = bitmaps.get(name);
            if (d != null)
            {
                d.setCallback(null);
            }
        }
        bitmaps.clear();
    }

    /**
     * Views are created only when they are null, so a second render without reset only updates the
     * size and background and resends the ready event. The width and height fractions size the
     * controls relative to the screen, for example a 1280-pixel-wide screen gives a pad about 587
     * pixels wide.
     */
    public boolean render(RelativeLayout v, int width, int height, JSONArray options)
    {
        this.width = width;
        this.height = height;
        ready = false;
        ImageView bg = (ImageView) v.findViewById(R.id.bg);
        bg.setImageResource(R.drawable.pad_background_dpadmouse);

        RelativeLayout.LayoutParams lp;
        if (start == null)
        {
            start = new ImageView(v.getContext()); // start
            start.setPadding(1, 1, 1, 1);
            start.setScaleType(ImageView.ScaleType.FIT_XY);
            bitmaps.put("start", v.getResources().getDrawable(R.drawable.pad_dpadmouse_start));
            bitmaps.put("start_pressed", v.getResources().getDrawable(R.drawable.pad_dpadmouse_start_pressed));
            start.setImageDrawable(bitmaps.get("start"));

            lp = new RelativeLayout.LayoutParams((int) (width * 0.148712), (int) (height * 0.06875));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(5, 0, 0, 5);
            v.addView(start, lp);
        }

        if (pad == null)
        {
            pad = new ImageView(v.getContext()); // pad
            pad.setPadding(1, 1, 1, 1);
            pad.setScaleType(ImageView.ScaleType.FIT_XY);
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

            lp = new RelativeLayout.LayoutParams((int) (width * 0.4590164), (int) (height * 0.8167));
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins((int) (width * 0.03), 0, 0, 0);
            v.addView(pad, lp);
        }
        // ready is set before the event is sent, so a press that arrives in response already finds
        // the views in place.
        ready = true;
        Command cmd = new Command();
        cmd.op = "EVENT";
        cmd.put("name", "ready");
        cmd.put("key", "screen");
        sender.send(cmd);
        return true;
    }

    /**
     * Returns pads.size(), which also counts any commands that were already in the list. It
     * returns 0 when the gesture detector reports the event as handled, and in that case no
     * pointer state is updated.
     */
    public int process(MotionEvent event, boolean settostateevents, LinkedList<Command> pads)
    {

        boolean stateevents = true;
        shouldClick = false;

        float x, y;

        // The first pointer's position is normalised to 0..1 so the touchpad check can use screen
        // fractions.
        x = event.getX() / width;
        y = event.getY() / height;

        // Only events whose first pointer lies strictly inside the right half reach the gesture
        // detector.
        if (inBox(x, y, 0.5f, 1.0f, 0.0f, 1.0f)) // if in touchpad area
        {
            if (mGestureDetector.onTouchEvent(event))
            {
                return 0;
            }
        }

        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        String[] buttons;
        int cnt = event.getPointerCount();
        int pcnt = 0, rcnt = 0, pid;
        // Each array is sized above the 10-pointer cap on the loop, and each pointer adds at most
        // one release and one press per event.
        Object[] released = new Object[14];
        Object[] pressed = new Object[14];
        int[] pressedids = new int[14];
        int[] releasedids = new int[14];
        for (int i = 0; i < cnt && i < 10; i++) // read up to 10 pointers
        {
            // The action code is the same for every pointer in the event; each case decides which
            // pointers it actually touches.
            switch (actionCode)
            {
                case MotionEvent.ACTION_DOWN: // pressed
                    pid = event.getPointerId(i);
                    x = event.getX(i) / width;
                    y = event.getY(i) / height;
                    buttons = locatePress(x, y);
                    if (buttons != null)
                    {
                        pressedids[pcnt] = pid;
                        pressed[pcnt] = buttons;
                        pcnt++;
                    }
                    else
                    {
                        // start tracking a single pointer as mouse
                        if (event.getPointerCount() == 1)
                        {
                            lastPid = pid;
                            lastX = event.getX();
                            lastY = event.getY();
                        }

                    }
                    break;
                case MotionEvent.ACTION_UP: // released
                case MotionEvent.ACTION_CANCEL:
                    pid = event.getPointerId(i);
                    // A pointer that held a button releases that button. Otherwise, if it was the
                    // mouse pointer, mouse tracking stops.
                    if (touch_states.containsKey(pid))
                    {
                        // find and clear old ids
                        releasedids[rcnt] = pid;
                        released[rcnt] = touch_states.remove(pid);
                        rcnt++;
                    }
                    else
                    {
                        if (lastPid == pid)
                        {
                            lastPid = -1.0f;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE: // moved

                    pid = event.getPointerId(i);

                    x = event.getX(i) / width;
                    y = event.getY(i) / height;
                    // check if still on it
                    buttons = locatePress(x, y);
                    if (buttons != null)
                    {
                        if (!touch_states.containsKey(pid))
                        {
                            // new move
                            pressedids[pcnt] = pid;
                            pressed[pcnt] = buttons;
                            pcnt++;
                        }
                        else
                        {
                            // This compares by reference, which works because locatePress always
                            // returns one of the shared App arrays. Sliding from one control to
                            // another turns into a release of the old array followed by a press of
                            // the new one.
                            if (touch_states.get(pid) != buttons)
                            {
                                // clear old one
                                releasedids[rcnt] = pid;
                                released[rcnt] = touch_states.remove(pid);
                                rcnt++;
                                // add new one
                                pressedids[pcnt] = pid;
                                pressed[pcnt] = buttons;
                                pcnt++;
                            }
                        }
                    } // still on old button, allow hold state
                    else // not on any control
                    {
                        // release it
                        if (touch_states.containsKey(pid))
                        {
                            // clear old one
                            releasedids[rcnt] = pid;
                            released[rcnt] = touch_states.remove(pid);
                            rcnt++;
                        }
                        else
                        {
                            // single tracked pointer: mouse movement
                            if (cnt == 1)
                            {
                                if (pid == lastPid)
                                {
                                    if (inBox(x, y, 0.5f, 1.0f, 0.0f, 1.0f)) // not on control button and on pad
                                    {
                                       Log.v("MOUSE", "MOVE [" + lastX + "]["+lastY+"] => [" + event.getX(i) + "][" + event.getY(i) + "]");
                                                // Example: lastX 100 and a current X of 103 give a
                                                // delta of 3, which is more than 1, so (3, dy) is
                                                // sent. lastX and lastY are updated even when
                                                // sendMouseMove drops a jump over 30 pixels, so the
                                                // next delta is measured from the new spot.
                                                if ((Math.abs(event.getX() - lastX) > MIN_MOUSE_JUMP) || (Math.abs(event.getY() - lastY) > MIN_MOUSE_JUMP))
                                                {
                                                    sendMouseMove((int) (event.getX() - lastX), (int) (event.getY() - lastY));
                                                    lastX = event.getX();
                                                    lastY = event.getY();
                                                }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: // other pressed
                    // The action's pointer index is converted to an id, and only the loop
                    // iteration at that same pointer index goes on. This handles the finger that
                    // just went down exactly once.
                    pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                    if (pid != event.getPointerId(i)) break;
                    x = event.getX(i) / width;
                    y = event.getY(i) / height;
                    buttons = locatePress(x, y);
                    if (buttons != null)
                    {
                        pressedids[pcnt] = pid;
                        pressed[pcnt] = buttons;
                        pcnt++;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP: // other release
                    // Unlike the other cases, this does not depend on the loop index. The first
                    // iteration removes the entry, so later iterations find nothing and add no
                    // release.
                    pid = event.getPointerId((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                    if (touch_states.containsKey(pid))
                    {
                        // find and clear old ids
                        releasedids[rcnt] = pid;
                        released[rcnt] = touch_states.remove(pid);
                        rcnt++;
                    }
                    break;
            }
        }

        // collect events

        HashMap<String, Command> releases = new HashMap<String, Command>(6);

        if (stateevents)
        {
            // old releases
            for (int i = 0; i < rcnt; i++)
            {
                // Each released button is checked against the arrays that other pointers still
                // hold. For example, if two fingers both cover a button and only one lifts, no
                // release is sent for it.
                buttons = (String[]) released[i];
                for (int j = 0; j < buttons.length; j++)
                {
                    boolean held = false;
                    for (String[] down : touch_states.values())
                    {
                        held |= Arrays.asList(down).contains(buttons[j]);
                    }
                    if (!held)
                    {
                        Command cmd = new Command();
                        cmd.put("value", buttons[j]);
                        cmd.put("state", "released");

                        // Keying by button name merges duplicate releases from several pointers
                        // into one command.
                        releases.put(buttons[j], cmd);
                    }
                }
            }
        }

        // new presses
        String button;
        for (int i = 0; i < pcnt; i++)
        {
            pid = pressedids[i];
            buttons = (String[]) pressed[i];
            touch_states.put(pid, buttons);
            for (int j = 0; j < buttons.length; j++)
            {
                button = buttons[j];
                // A button released by one pointer and pressed by another in the same event
                // produces neither a release nor a second press.
                releases.remove(button); // pressed again, drop pending release
                if (stateevents)
                {
                    // A press command is sent only on the button's first press. Extra pointers or
                    // slides onto an already-held button add nothing until it is fully released.
                    if (!button_states.containsKey(button))
                    {
                        button_states.put(button, true);
                        shouldClick = true;
                        Command cmd = new Command();
                        cmd.put("value", button);
                        cmd.put("state", "pressed");
                        pads.add(cmd);

                        // button_states already contains the button at this point, so
                        // button_pressed can see it alongside the other held directions when
                        // choosing a diagonal image.
                        button_pressed(button);
                    }
                }
                else
                {
                    Command cmd = new Command();
                    cmd.put("value", button);
                    pads.add(cmd);
                    shouldClick = true;
                    if (!button_states.containsKey(button))
                    {
                        button_states.put(button, true);
                        button_pressed(button);
                    }
                }
            }
        }

        if (releases.size() > 0)// add missing to final list
        {
            for (String rel : releases.keySet())
            {
                // addFirst puts releases ahead of the presses from this event. Among several
                // releases, the order is the reverse of the map's iteration order.
                pads.addFirst(releases.get(rel));
                // The button is removed before button_released runs, so the image it picks
                // reflects only the buttons still held.
                button_states.remove(rel);
                button_released(rel);
            }
            releases.clear();
        }
        return pads.size();
    }

    /**
     * Only the stored size changes; views already placed by render keep their layout.
     */
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * The bounds are exclusive, so a touch exactly on an edge, such as x = 0.5 for the touchpad,
     * falls in neither box.
     */
    boolean inBox(float x, float y, float x1, float x2, float y1, float y2)
    {
        return ((x > x1 && x < x2) && (y > y1 && y < y2));
    }

    /**
     * Returns the shared App button array for the control under the normalised point, or null.
     * Every pad and start box lies left of x = 0.5, so touchpad touches only ever match the
     * settings box.
     */
    String[] locatePress(float x, float y)
    {
        // check settings if needed

        if ((settings != null) && (settings.getVisibility() == View.VISIBLE))
        {
            // The settings box sits inside the touchpad half. A hit there opens configuration once
            // and counts as no button.
            if (inBox(x, y, 0.950f, 0.996f, 0.006f, 0.085f) && !configuring)
            {
                configuring = true;
                sender.configure(this);
                return null;
            }
        }

        if (inBox(x, y, 0.050f, 0.17f, 0.090f, 0.308f))
        {
            return App.UP_LEFT;
        }
        else if (inBox(x, y, 0.336f, 0.473f, 0.096f, 0.327f))
        {
            return App.UP_RIGHT;

        }
        else if (inBox(x, y, 0.041f, 0.178f, 0.635f, 0.879f))
        {
            return App.DOWN_LEFT;
        }
        else if (inBox(x, y, 0.333f, 0.477f, 0.627f, 0.883f))
        {
            return App.DOWN_RIGHT;
        }
        else if (inBox(x, y, 0.175f, 0.326f, 0.102f, 0.296f))
        {
            return App.UP;
        }
        else if (inBox(x, y, 0.174f, 0.325f, 0.696f, 0.892f))
        {
            return App.DOWN;
        }
        else if (inBox(x, y, 0.014f, 0.123f, 0.375f, 0.627f))
        {
            return App.LEFT;
        }
        else if (inBox(x, y, 0.365f, 0.484f, 0.373f, 0.623f))
        {
            return App.RIGHT;
        }
        else if (inBox(x, y, 0.006f, 0.153f, 0.921f, 0.988f))
        {
            return App.START;
        }

        return null;
    }

    /**
     * While any pointer holds a control, this adds one command for every held button. Unlike the
     * commands from process, these carry no state entry. It returns false when no pointer holds a
     * button.
     */
    public boolean repeat(LinkedList<Command> keys)
    {
        if (touch_states.size() > 0)
        {
            for (String key : button_states.keySet())
            {
                Command cmd = new Command();
                cmd.put("value", key);
                keys.add(cmd);
            }
            return true;
        }
        return false;
    }

    public boolean shouldClick()
    {
        return shouldClick;
    }

    /**
     * reset uses sender through cancelKeys, so it must run before sender is cleared.
     */
    public void dispose()
    {
        reset();
        sender = null;
    }

    /**
     * For a direction, the image combines it with a perpendicular direction that is still held.
     * For example, with right held, pressing up shows pad_up_right. If both left and right are in
     * button_states, right takes precedence.
     */
    void button_pressed(String button)
    {
        if (ready)
        {

            if ("start".equals(button))
            {
                start.setImageDrawable(bitmaps.get("start_pressed"));
            }
            else if ("up".equals(button))
            {
                if (button_states.containsKey("right"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_up_right"));
                }
                else
                {
                    if (button_states.containsKey("left"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_up_left"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad_up"));
                    }
                }
            }
            else if ("down".equals(button))
            {
                if (button_states.containsKey("right"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_down_right"));
                }
                else
                {
                    if (button_states.containsKey("left"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_down_left"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad_down"));
                    }
                }
            }
            else if ("right".equals(button))
            {
                if (button_states.containsKey("up"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_up_right"));
                }
                else
                {
                    if (button_states.containsKey("down"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_down_right"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad_right"));
                    }
                }
            }
            else if ("left".equals(button))
            {
                if (button_states.containsKey("up"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_up_left"));
                }
                else
                {
                    if (button_states.containsKey("down"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_down_left"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad_left"));
                    }
                }
            }
        }
    }

    /**
     * This runs after the button has left button_states and falls back to the remaining
     * perpendicular direction. For example, releasing up while right is held shows pad_right, and
     * releasing it with nothing else held shows the plain pad.
     */
    void button_released(String button)
    {
        if (ready)
        {

            if ("start".equals(button))
            {
                start.setImageDrawable(bitmaps.get("start"));
            }
            else if ("up".equals(button))
            {
                if (button_states.containsKey("right"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_right"));
                }
                else
                {
                    if (button_states.containsKey("left"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_left"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad"));
                    }
                }
            }
            else if ("down".equals(button))
            {
                if (button_states.containsKey("right"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_right"));
                }
                else
                {
                    if (button_states.containsKey("left"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_left"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad"));
                    }
                }
            }
            else if ("right".equals(button))
            {
                if (button_states.containsKey("up"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_up"));
                }
                else
                {
                    if (button_states.containsKey("down"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_down"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad"));
                    }
                }
            }
            else if ("left".equals(button))
            {
                if (button_states.containsKey("up"))
                {
                    pad.setImageDrawable(bitmaps.get("pad_up"));
                }
                else
                {
                    if (button_states.containsKey("down"))
                    {
                        pad.setImageDrawable(bitmaps.get("pad_down"));
                    }
                    else
                    {
                        pad.setImageDrawable(bitmaps.get("pad"));
                    }
                }
            }

        }
    }

    @Override
    public void processSensorEvent(SensorEvent sensorEvent)
    {
        // not in use;
    }


    /**
     * Returns false for every sensor type, so this pad never asks for sensor input.
     */
    @Override
    public boolean requireSensor(int type)
    {
        return false;
    }

    @Override
    public void timerCallback(int label, int extra)
    {
    }

    /**
     * A mouse double click goes out immediately instead of through the process command list; the
     * null check covers touches that arrive after dispose.
     */
    void sendDoubleClick()
    {
        Command m = new Command();
        m.op = "MOU";
        m.put("event", "but");
        m.put("action", "leftdouble");

        if (sender != null)
        {
            sender.send(m);
            sender.click();
        }
    }

    /**
     * Sent for a confirmed single tap on the touchpad, with the same direct path and null check as
     * the double click.
     */
    void sendLeftClick()
    {
        Command m = new Command();
        m.op = "MOU";
        m.put("event", "but");
        m.put("action", "left");

        if (sender != null)
        {
            sender.send(m);
            sender.click();
        }
    }

    void sendRightClick()
    {
        Command m = new Command();
        m.op = "MOU";
        m.put("event", "but");
        m.put("action", "right");

        if (sender != null)
        {
            sender.send(m);
            sender.click();
        }
    }

    /**
     * Example: with a limit of 30, a delta of (12, -4) is sent, while (40, 2) is dropped whole
     * instead of being clamped. Marking the command instant tells the sender how to treat it.
     */
    void sendMouseMove(int deltaX, int deltaY)
    {
        if ((deltaX > MAX_MOUSE_JUMP) || (deltaX < -MAX_MOUSE_JUMP) || (deltaY > MAX_MOUSE_JUMP) || (deltaY < -MAX_MOUSE_JUMP))
        {
            return;
        }

        Command m = new Command();
        m.op = "MOU";
        m.put("event", "mot");
        m.put("x", deltaX);
        m.put("y", deltaY);

        m.instant = true;

        if (sender != null)
        {
            sender.send(m);
        }
    }

    /**
     * Called once configuration finishes so the settings button can open it again.
     */
    public void reconfigure()
    {
        configuring = false;
    }

    public void deactivateSettingsButton()
    {
        if (settings != null)
        {
            settings.setVisibility(View.GONE);
        }
    }

    /**
     * Uses start's parent as the container, so render must have run first. The gear has a fixed
     * 36-pixel size in the top-right corner; later calls just make it visible again.
     */
    public void activateSettingsButton()
    {
        if (settings == null)
        {
            RelativeLayout v = (RelativeLayout) start.getParent();
            settings = new ImageView(v.getContext());
            settings.setPadding(1, 1, 1, 1);
            settings.setScaleType(ImageView.ScaleType.FIT_XY);
            settings.setImageDrawable(v.getResources().getDrawable(R.drawable.icon_gear));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(36, 36);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 2, 2, 0);

            v.addView(settings, lp);
        }
        else
        {
            settings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a PAD release for every held button directly through the sender and empties
     * button_states. touch_states is left unchanged; reset clears it separately.
     */
    void cancelKeys()
    {
        Command cmd;

        if (button_states.size() == 0)
        {
            return;
        }

        for (String key : button_states.keySet())
        {
            cmd = new Command();
            cmd.op = "PAD";
            cmd.put("value", key);
            cmd.put("state", "released");
            sender.send(cmd);
        }
        button_states.clear();
    }

    /**
     * Reports whether render has completed since construction or the last reset.
     */
    public boolean ready()
    {
        return ready;
    }

}
