/*
 * Shows the option objects passed to render as a tappable list and sends the chosen one's id back
 * to the sender. render builds the list view once, binds a fresh adapter to the current options
 * array and announces readiness; a tap on a row looks the object up again by position. Touch
 * processing, key repeat, sensors and the settings button are all inert, so the list handles its
 * own input.
 */
package com.synotro.android.controller.screens;

import android.content.Context;
import android.hardware.SensorEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synotro.android.controller.Command;
import com.synotro.android.controller.Controller;
import com.synotro.android.controller.R;

import java.util.LinkedList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ControllerOptions implements Controller.Pad, AdapterView.OnItemClickListener {

	private Controller.CommandSender sender;
	private int width, height;
	private float lastPid = -1;
	private float lastX,lastY;
	private boolean shouldClick;
	private JSONArray options;
	private boolean ready;
	private ListView optionsList;
	private ArrayAdapter<JSONObject> optionsAdapter;
	
	public ControllerOptions( Controller.CommandSender sender ) {
		this.sender = sender;
		
		// Never changes after this, so shouldClick always reports true.
		shouldClick = true;

	    optionsAdapter = null;
	    optionsList = null;

	}
	
	public void reset( ) {
		ready = false;
	}
	
	public boolean render( RelativeLayout layout, int myWidth, int myHeight, JSONArray customOptions  ) {
		width = myWidth; height = myHeight;
		ready = false;
		// Each element must be a JSONObject with a caption for display and an id for the choice
		// sent on tap.
		options = customOptions;
		if ( optionsList == null ) {
			optionsList = new ListView( layout.getContext() );
			optionsList.setOnItemClickListener(this);
			// The four parent-alignment rules stretch the list to fill the layout inside 5 pixel
			// margins, so the computed width and height have no effect on its size.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(0.148712*width),(int)(0.06875*height));
			lp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			lp.setMargins(5, 5, 5, 5);
			layout.addView( optionsList, lp );
		}		
		// A new adapter is built on every render, while the list view itself is reused.
		optionsAdapter = new ArrayAdapter<JSONObject>( layout.getContext(), R.layout.optionrow, R.id.text1 , options ) {
			 @Override
				public View getView( int position, View convertView, ViewGroup parent ) {
		            // A recycled row is reused; otherwise optionrow is inflated, and only its
		            // text1 caption is filled in.
		            View view = convertView;
		            if ( view == null ) {
		            	LayoutInflater vi = (LayoutInflater)layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                view = vi.inflate(R.layout.optionrow, null);
		            }
		            String text = ((JSONObject)options.get(position)).get("caption").toString();
		            TextView tv = (TextView) view.findViewById(R.id.text1);
		            tv.setText( text );
		            return view;
		        }
		};
		optionsList.setAdapter( optionsAdapter );
		ready = true;
		Command cmd = new Command();
		cmd.op = "EVENT";
		cmd.put("name", "ready" );
		cmd.put("key", "screen" );
		sender.send( cmd );
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the options field, so the choice always comes from the array given to the latest
		// render.
		JSONObject obj = (JSONObject)options.get(position);
		Command cmd = new Command();
		cmd.op = "OPTION";
		cmd.put("choice", obj.get("id").toString());
		sender.send( cmd );
	}
	
	/**
	 * Touches never produce pad commands here; the list view consumes them itself.
	 */
	public int process( MotionEvent event, boolean stateevents, LinkedList<Command> pads ) {
		return 0;
	}
	
	public void setSize(int w,int h) {
		width = w;
		height = h;
	}
	
	public boolean repeat( LinkedList<Command> keys ) {
		return false;
	}
	
	public boolean shouldClick() {
		return shouldClick;
	}

	public void dispose() {
		reset();
		sender = null;
	}

	public void timerCallback(int taskId,int param) {
	}
	public void processSensorEvent(SensorEvent e) {
		
	}
	public boolean requireSensor(int sensorType) {
		return false;
	}
	public void reconfigure() {
	}
	public void deactivateSettingsButton() {
	}
	public void activateSettingsButton() {
	}

	public boolean ready() {
		return ready;
	}
}
