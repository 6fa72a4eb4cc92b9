/*
 * Turns the screen into a touchpad with start and select buttons, sending mouse and pad commands
 * through the sender. render places the two button images and announces readiness. process then
 * splits each touch: inside the central pad box the gesture detector turns taps into left or
 * double clicks and a lone dragging finger into relative mouse moves, while touches on the bottom
 * buttons become pressed and released pad commands queued into the caller's list. touch_states
 * maps each pointer to the button labels under it, and button_states holds the labels currently
 * down, so a label is pressed once and released only when no pointer still covers it.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
import android.hardware.SensorEvent;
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

public class ControllerMouse implements Controller.Pad {

	private Controller.CommandSender sender;
	private GestureDetector mGestureDetector = new GestureDetector( 
			new GestureDetector.SimpleOnGestureListener()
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
	 * Labels currently held down; only key presence matters, the value is always true.
	 */
	private HashMap<String,Boolean> button_states = new HashMap<String,Boolean>( 6 );
	/**
	 * Pointer id to the label array of the button under that pointer; a pointer on no button has
	 * no entry.
	 */
	private HashMap<Integer,String[]> touch_states = new HashMap<Integer,String[]>( 6 );
	private ImageView select = null;
	private ImageView start = null;
	private int width, height;
	private HashMap<String,Drawable> bitmaps = new HashMap<String,Drawable>( 8 );
	private float lastX,lastY;
	/**
	 * Pointer id that started the current drag, or -1 when no finger is dragging.
	 */
	private float lastPid = -1;
	private boolean shouldClick;
	/**
	 * Gates the image swaps in button_pressed and button_released, which need the views render
	 * creates.
	 */
	private boolean ready;
	/**
	 * Latches after the gear is touched so sender.configure runs once until reconfigure clears it.
	 */
	private boolean configuring;
	private ImageView settings;

	public ControllerMouse( Controller.CommandSender sender ) {
		this.sender = sender;
		settings = null;
		configuring = false;
	}
	
	/**
	 * cancelKeys sends through sender without a null check, so reset must run while sender is
	 * still set, as dispose does before clearing it.
	 */
	public void reset( ) {
		ready = false;
		cancelKeys();
		touch_states.clear();
		if ( start != null ) {
			App.nullViewDrawable( start );
			start = null;
		}
		if ( select != null ) {
			App.nullViewDrawable( select );
			select = null;
		}
		if ( settings != null ) {
			App.nullViewDrawable( settings );
			settings = null;
		}
		for ( String key: bitmaps.keySet() ) {
			Drawable drawable = bitmaps.get( key );
			if ( drawable != null )
				drawable.setCallback( null );
		}
		bitmaps.clear();
	}
	
	/**
	 * Views are built only when null, and reset nulls them, so the first render after a reset
	 * recreates both buttons and their drawables.
	 */
	public boolean render( RelativeLayout layout, int myWidth, int myHeight, JSONArray customOptions  ) {
		width = myWidth; height = myHeight;
		ImageView bgView = (ImageView) layout.findViewById(R.id.bg);
		bgView.setImageResource( R.drawable.pad_background_mouse );
		// Left margin for select; with width 800, 0.351288*800 = 281.03, truncated to 281, minus
		// 20 gives 261.
		int margin = (int)(0.351288 * width) - 20;
		ready = false;
		if ( select == null ) {
			select = new ImageView( layout.getContext() );
			select.setPadding(1,1,1,1);
			select.setScaleType( ImageView.ScaleType.FIT_XY );
			bitmaps.put("select", layout.getResources().getDrawable( R.drawable.pad_mouse_select ));
			bitmaps.put("select_pressed", layout.getResources().getDrawable( R.drawable.pad_mouse_select_pressed ));
			select.setImageDrawable( bitmaps.get("select") );
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(0.148712*width),(int)(0.06875*height));
			lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			lp.setMargins(margin, 0, 20, 5);
			// Id 2 is the anchor for start's RIGHT_OF rule below, so select must be added first.
			select.setId( 2 );
			layout.addView( select, lp );
		}
		if ( start == null ) {
			start = new ImageView( layout.getContext() );
			start.setPadding(1,1,1,1);
			start.setScaleType( ImageView.ScaleType.FIT_XY );
			bitmaps.put("start", layout.getResources().getDrawable( R.drawable.pad_mouse_start ));
			bitmaps.put("start_pressed", layout.getResources().getDrawable( R.drawable.pad_mouse_start_pressed ));
			start.setImageDrawable( bitmaps.get("start") );
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(0.148712*width),(int)(0.06875*height));
			lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			lp.addRule( RelativeLayout.RIGHT_OF, 2 );
			lp.setMargins(40, 0, 0, 5);
			start.setId( 1 );
			layout.addView( start, lp );
		}
		
		ready = true;
		Command cmd = new Command();
		cmd.op = "EVENT";
		cmd.put("name", "ready" );
		cmd.put("key", "screen" );
		sender.send( cmd );
		return true;
	}

	private static final int MAX_MOUSE_JUMP = 30;
	private static final int MIN_MOUSE_JUMP = 1;
	
	/**
	 * Returns the full size of pads, including entries already there, or 0 when the gesture
	 * detector consumed the event.
	 */
	public int process( MotionEvent event, boolean settostateevents, LinkedList<Command> pads ) {
		// state events are always used, regardless of the argument
		boolean stateevents = true;
		float x, y;
		shouldClick = false;
		// Coordinates become fractions of the pad size; with width 800, a touch at x 400 gives
		// 0.5, the unit every inBox range uses.
		x = event.getX()/width;
		y = event.getY()/height;
		
		// Outside the pad box the detector is never fed; inside it, an event the detector reports
		// as handled stops here, so pointer tracking sees only what the detector leaves.
		if ( !inBox( x, y, 0.023f, 0.954f, 0.106f, 0.906f ) || !mGestureDetector.onTouchEvent( event ) ) {
			
			String [] buttonpads;
			String label;
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			int cnt = event.getPointerCount();
			int pcnt = 0, rcnt = 0, pid;
			int pressedids[],releasedids[];
			Object pressed[],released[];
			released = new Object[14];
			pressed = new Object[14];
			pressedids = new int[14];
			releasedids = new int[14];
			// Every pointer's outcome is gathered in the parallel id and label arrays first and
			// applied after the loop, and at most ten pointers are examined.
			for( int i = 0; i < cnt && i < 10; i++ ) {
				switch ( actionCode ) {
				
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:

						pid = event.getPointerId( i );
	
						// On a final lift or cancel each pointer is checked, releasing whatever
						// button it held, and a drag pointer forgets its anchor.
						if ( touch_states.containsKey( pid ) ) {
							releasedids[rcnt] = pid;
							released[rcnt] = touch_states.remove( pid );
							rcnt++;
						}
						else if ( lastPid == pid ) {
							lastPid = -1;
						}
						
						break;

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						
						// For a secondary finger only the loop pass whose index matches the index
						// packed into the action is processed; the others break out.
						if ( actionCode ==  MotionEvent.ACTION_POINTER_DOWN ) {
							pid = event.getPointerId( ( action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT );
							if ( pid != event.getPointerId( i ) ) break;
							x = event.getX(i)/width;
							y = event.getY(i)/height;
						}
						else {
							pid = event.getPointerId( i );
							x = event.getX(i)/width;
							y = event.getY(i)/height;
						}

						buttonpads = locatePress( x , y );
						
						if ( buttonpads != null ) {
							pressedids[pcnt] = pid;
							pressed[pcnt] = buttonpads;
							pcnt++;
						}
						else if ( event.getPointerCount() == 1 ) {
							lastPid = pid;
							lastX = event.getX();
							lastY = event.getY();
						}
						
						break;

					case MotionEvent.ACTION_MOVE:

						pid = event.getPointerId( i );
						x = event.getX(i)/width;
						y = event.getY(i)/height;
						
						buttonpads = locatePress( x , y );
						
						// locatePress returns the shared App.START or App.SELECT array, so
						// reference inequality below means the finger slid from one button onto
						// the other: the old one is released and the new one pressed.
						if ( buttonpads != null ) {
							if ( !touch_states.containsKey( pid ) ) {
								pressedids[pcnt] = pid;
								pressed[pcnt] = buttonpads;
								pcnt++;
							}
							else if ( touch_states.get(pid) != buttonpads ) {
								releasedids[rcnt] = pid;
								released[rcnt] = touch_states.remove( pid );
								rcnt++;
								pressedids[pcnt] = pid;
								pressed[pcnt] = buttonpads;
								pcnt++;
							}
						}
						else {
							
							// Sliding off a button releases it.
							if ( touch_states.containsKey( pid ) ) {
								releasedids[rcnt] = pid;
								released[rcnt] = touch_states.remove( pid );
								rcnt++;
							}
							else
								if ( cnt == 1 && pid == lastPid && inBox( x , y, 0.023f, 0.954f, 0.106f, 0.906f ) ) {

									// The anchor moves only when a move is sent, so sub-pixel
									// motion accumulates; lastX 100 and getX 103.7 send a move of
									// 3 and re-anchor at 103.7.
									if ( Math.abs(event.getX()-lastX) > 1 || Math.abs(event.getY()-lastY) > 1 ) {
										sendMouseMove( (int)(event.getX()-lastX), (int)(event.getY()-lastY) );
										lastX = event.getX();
										lastY = event.getY();
									}
								}
						}
						break;

					case MotionEvent.ACTION_POINTER_UP:

						// The lifted pointer comes from the action's index, so every loop pass
						// looks at the same pointer and only the first removal finds it.
						pid = event.getPointerId( ( action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT );

						if ( touch_states.containsKey( pid ) ) {
							releasedids[rcnt] = pid;
							released[rcnt] = touch_states.remove( pid );
							rcnt++;
						}

						break;
				}
			}
		
			// Keyed by label, so two pointers releasing the same button yield one command.
			HashMap<String,Command> releases = new HashMap<String,Command>(6);
			int j;
			if ( stateevents )
				for( int i = 0; i < rcnt; i++ ) {
					buttonpads = (String[])released[i];
					for( j = 0; j < buttonpads.length; j++ ) {
						boolean held = false;
						// Released pointers were already removed from touch_states, so a label
						// stays down while any remaining pointer still covers it.
						for ( String[] down: touch_states.values() )
							held |= Arrays.asList( down ).contains( buttonpads[j] );
						if ( !held ) {
							Command c = new Command();
							c.put("value", buttonpads[j]);
							c.put("state","released");
							releases.put( buttonpads[j], c );
						}
					}
				}
			// PRESSED
			for( int i = 0; i < pcnt; i++ ) {
				pid = pressedids[i];
				buttonpads = (String[])pressed[i];
				touch_states.put( pid , buttonpads );
				for( j = 0; j < buttonpads.length; j++ ) {
					label= buttonpads[j];
					// A press of the same label in the same event cancels its pending release, so
					// a finger moving between pointers' buttons causes no release-press flicker.
					releases.remove( label );
					if ( stateevents ) {
						// A second finger on an already held button sends nothing new and does not
						// set shouldClick.
						if ( !button_states.containsKey( label ) ) {
							button_states.put( label, true );
							shouldClick = true;
							Command c = new Command();
							c.put("value", label);
							c.put("state","pressed");
							pads.add( c );
							button_pressed( label );
						}
					}
					else {
						Command c = new Command();
						c.put("value", label);
						pads.add( c );
						shouldClick = true;
						if ( !button_states.containsKey( label ) ) {
							button_states.put( label, true );
							button_pressed( label );
						}

					}
				}
			}
			if ( releases.size() > 0 ) {
				for( String rel: releases.keySet() ) {
					// Releases go to the front of pads, ahead of the presses this call appended.
					pads.addFirst( releases.get( rel ) );
					button_states.remove( rel );
					button_released( rel );
				}
				releases.clear();
			}
			return pads.size();
		}
		return 0;
	}

	
	public void setSize(int w,int h) {
		width = w;
		height = h;
	}
	/**
	 * Bounds are exclusive and given as x range then y range.
	 */
	boolean inBox( float x, float y, float x1, float x2, float y1, float y2 ) {
		return ( x > x1 && x < x2 && y > y1 && y < y2 );
	}
	
	/**
	 * Touching the visible gear in the top-right corner triggers configuration and yields no
	 * button, and otherwise the bottom strip between y 0.923 and 0.985 maps to start or select.
	 */
	String[] locatePress( float x , float y ) {
		String[] ret = null;
		if ( settings != null  && settings.getVisibility() == View.VISIBLE && inBox(x,y,0.950f,0.996f,0.006f,0.085f)) {
			if ( !configuring ) {
				configuring = true;
				sender.configure( this );
			}
		}
		else if ( inBox(x,y,0.533f,0.683f,0.923f,0.985f))
			ret=App.START;
		else if ( inBox(x,y,0.327f,0.471f,0.923f,0.985f))
			ret=App.SELECT;
		return ret;
	}
	
	/**
	 * While any pointer holds a button, re-queues a value-only command for each held label and
	 * reports true so the caller keeps repeating.
	 */
	public boolean repeat( LinkedList<Command> keys ) {
		if ( touch_states.size() > 0 ) {
			for ( String key: button_states.keySet() ) {
				Command c = new Command();
				c.put("value", key );
				keys.add( c );
			}
		
			return true;
		}
	
		return false;
	
	}
	/**
	 * True only when the last processed event registered a newly pressed label.
	 */
	public boolean shouldClick() {
		return shouldClick;
	}

	public void dispose() {
		reset(); 
		sender = null;
	}

	/**
	 * Swaps in the pressed drawable for the label "start" or "select"; any other label changes
	 * nothing.
	 */
	void button_pressed( String label ) {
		if ( ready ) {
			if ( "start".equals( label )) {
				start.setImageDrawable( bitmaps.get("start_pressed") );
			}
			else if ( "select".equals( label )) {
				select.setImageDrawable( bitmaps.get("select_pressed") );
			}
		}
	}
	void button_released( String label ) {
		if ( ready ) {
			if ( "start".equals( label )) {
				start.setImageDrawable( bitmaps.get("start") );
			}
			else if ( "select".equals( label )) {
				select.setImageDrawable( bitmaps.get("select") );
			}
		}
	}
	public void timerCallback(int taskId,int param) {
	}
	public void processSensorEvent(SensorEvent e) {
	}
	public boolean requireSensor(int SensorType) {
		return false;
	}
	/**
	 * The click commands check sender because dispose nulls it while gesture callbacks may still
	 * fire.
	 */
	void sendDoubleClick() {
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "but");
		m.put("action","leftdouble");
		if ( sender != null ) {
			sender.send( m );
			sender.click();
		}
	}
	void sendLeftClick() {
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "but");
		m.put("action","left");
		if ( sender != null ) {
			sender.send( m );
			sender.click();
		}
	}
	void sendRightClick() {
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "but");
		m.put("action","right");
		if ( sender != null ) {
			sender.send( m );
			sender.click();
		}
	}
	/**
	 * Moves beyond 30 pixels on either axis are dropped whole, so xm 45 sends nothing, while xm
	 * 12, ym -30 is sent.
	 */
	void sendMouseMove( int xm, int ym ) {
		// skip extravagant mouse movements
		if ( xm > MAX_MOUSE_JUMP || xm < -MAX_MOUSE_JUMP ||
				ym > MAX_MOUSE_JUMP || ym < -MAX_MOUSE_JUMP ) {
			return;
		}
		Command m = new Command();
		m.op = "MOU";
		m.put("event", "mot");
		m.put("x",xm);
		m.put("y",ym);
		m.instant = true;
		if ( sender != null ) {
			sender.send( m );
		}
	}
	/**
	 * Re-arms the gear so the next touch on it calls configure again.
	 */
	public void reconfigure() {
		configuring = false;		
	}
	public void deactivateSettingsButton() {
		if ( settings != null )
			settings.setVisibility(View.GONE);
	}
	/**
	 * Uses start's parent as the container, so it needs render to have run; the gear is a fixed 36
	 * by 36 pixels in the top-right corner.
	 */
	public void activateSettingsButton() {
		if ( settings == null ) {
			
			RelativeLayout p = (RelativeLayout)start.getParent();
			settings = new ImageView( p.getContext() );
			settings.setPadding(1,1,1,1);
			settings.setScaleType( ImageView.ScaleType.FIT_XY );
			settings.setImageDrawable( p.getResources().getDrawable(R.drawable.icon_gear) );
			    			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(36,36);
			lp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			lp.setMargins(0,2,2,0);
			p.addView( settings, lp );
		}
		else {
			settings.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each held label gets a PAD release sent straight to sender rather than queued, and the set
	 * is emptied so later processing starts clean.
	 */
	void cancelKeys() {
		if ( button_states.size() != 0 ) {
			for( String key: button_states.keySet() ) {
				Command m = new Command();
				m.op = "PAD";
				m.put("value", key );
				m.put("state","released");
				sender.send( m );
			}
			button_states.clear();
		}
	}
	public boolean ready() {
		return ready;
	}
}
