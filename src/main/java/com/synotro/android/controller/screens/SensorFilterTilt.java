/*
 * Turns accelerometer readings into tilt pad presses: the y axis drives left/right and the z axis
 * drives up/down, and each change goes out through the sender as a PAD command with a pressed or
 * released state. A tilt past the dead zone presses once, and then timerCallback runs an
 * auto-repeat cycle of a 50 ms press, a release, and a wait whose length getRateIntervalLR/UD
 * choose from how far the device is tilted. Past the second level the button is held instead of
 * repeating. processSensorEvent and timerCallback share button_states, the pending/waiting flags
 * and the last rate and time fields, so a tilt change during a wait can reschedule the next press.
 * reconfigure sets the thresholds from config, and dispose releases held buttons and detaches the
 * sender.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.synotro.android.controller.App;
import com.synotro.android.controller.Command;
import com.synotro.android.controller.Controller;

import java.util.HashMap;

public class SensorFilterTilt implements Controller.SensorFilter {

	 /**
	  * Keys are the first entries of the App.TILT_* arrays; a key is present only while that
	  * button has been sent as pressed and not yet released. Only containsKey is checked, so the
	  * stored value is always TRUE and never read.
	  */
	 private HashMap<String,Boolean> button_states = new HashMap<String,Boolean>( 6 );
		
	 private HashMap<String,Drawable> bitmaps;

	    private static final boolean DBG  = false;
	    private static final boolean DBG2 = false;

	    private Controller.CommandSender sender;

	    /**
	     * Latest in-range readings per axis; timerCallback has no sensor event, so it reads these
	     * to choose the next repeat interval.
	     */
	    private float lastY, lastZ;

	    /**
	     * pending is set on the first press of an axis and cleared only by cancelUD/cancelLR;
	     * waiting is true only during the released gap between two repeated presses.
	     */
	    private boolean pendingLR, pendingUD;
	    private boolean waitingUD, waitingLR;
	    private boolean configuring;

	    /**
	     * Interval of the current wait, compared with a freshly computed one so the timer is
	     * rescheduled only when the tilt moves across a level.
	     */
	    private long lastLRrate;
	    private long lastUDrate;
	    
	    /**
	     * Time each wait began, set in timerCallback; processSensorEvent subtracts it from the
	     * current time to get how much of the wait has passed.
	     */
	    private long lastUDtime;
	    private long lastLRtime;
	    

	    /**
	     * Readings of this magnitude or more are dropped as errors, and the span from the dead
	     * zone up to this value is what the level fractions divide.
	     */
	    static private final float LIMIT = 9.8f;
	    static private final float LIMIT_LR = LIMIT;
	    static private final float LIMIT_UD = LIMIT;

	    /**
	     * Scale for the configured dead zone: a config value of 0.4 gives 0.4 * 5.0 = 2.0, the
	     * same dead zone the constructor starts with.
	     */
	    static public final float DEFAULT_DEADZONE_REGION = 5.0f;

	    /**
	     * Fractions of the span between the dead zone and LIMIT where the repeat interval shortens
	     * (level 1) and where repeating turns into holding (level 2).
	     */
	    static public final float DEFAULT_LEVEL1 = 0.25f;
	    static public final float DEFAULT_LEVEL2 = 0.375f;

	    static public final float DEFAULT_DEADZONE = 0.4f;
	    		

	    /**
	     * Thresholds on absolute readings, shared by both axes.
	     */
	    private float DEAD_ZONE;
	    private float LEVEL1;
	    private float LEVEL2;

	    // note values are peak absolute.. so 0 -> +,-
    
	    private static final int TICK_LABEL_UD = 2;
	    /**
	     * Labels keep one timer per axis, so cancelling one axis leaves the other running; extras
	     * tell timerCallback which direction to press when a wait ends.
	     */
	    private static final int TICK_LABEL_LR = 1;
	    private static final int TICK_EXTRA_UP = 3;
	    private static final int TICK_EXTRA_DOWN = 4;
	    private static final int TICK_EXTRA_RIGHT = 2;
	    private static final int TICK_EXTRA_LEFT = 1;

		/**
		 * With the defaults below, DEAD_ZONE is 2.0, LEVEL1 is 2.0 + 0.25 * 7.8 = 3.95 and LEVEL2
		 * is 2.0 + 0.375 * 7.8 = 4.925; reconfigure replaces these only if the config has all
		 * three values.
		 */
		public SensorFilterTilt( Controller.CommandSender sender ) {
	        this.sender = sender;

	        this.lastY = 0.0f;
	        this.lastZ = 0.0f;

	        this.pendingLR = false;
	        this.pendingUD = false;
	        this.waitingUD = false;
	        this.waitingLR = false;
	        configuring = false;
	        
	        DEAD_ZONE = 2.0f;
	        LEVEL1 = DEAD_ZONE + DEFAULT_LEVEL1 * (LIMIT_LR-DEAD_ZONE);
	        LEVEL2 = DEAD_ZONE + DEFAULT_LEVEL2 * (LIMIT_LR-DEAD_ZONE);

	        reconfigure();
		}
	

	@Override
	public void reset() {
		
		// The map is cleared first, so the cancel calls find no held button and send no release;
		// they only stop timers that are still pending.
		button_states.clear();
		
		cancelUD();
		cancelLR();
		
	}

	@Override
	public boolean requireSensor( int id ) {
		return( id == Sensor.TYPE_ACCELEROMETER );
	}
	
	@Override
	public void processSensorEvent( SensorEvent event ) {
		
		// After dispose the sender is null and every event is ignored.
		if( null == sender ) return;
		
		if( event.sensor.getType() != Sensor.TYPE_ACCELEROMETER ) return;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// clear error values
		if (!(z < LIMIT_UD && z > -LIMIT_UD)) return;

		// left / right only while x and y are in range; up / down is handled regardless
		if (x > 0 && y < LIMIT_LR && y > -LIMIT_LR) {

			// A negative y beyond the dead zone means a left tilt.
			if (y < -DEAD_ZONE) {

				// Already repeating or held: no new press is sent, and only a wait in progress is
				// adjusted to the new tilt.
				if( pendingLR || button_states.containsKey( App.TILT_LEFT[0] ) ) {
					if( waitingLR ) {

						// Example: a wait began at 500 ms with |y| at 3.5, and |y| is now 4.2, so
						// newrate is 250; if 300 ms have passed the press happens at once,
						// otherwise the timer is set for the remainder.
						long newrate = getRateIntervalLR(y);
						if( newrate != lastLRrate ) {

							long now = System.currentTimeMillis();
							long elapsed = now - lastLRtime;
							// The shorter wait has already run out, so the button is pressed now
							// and the 50 ms press timer starts; lastLRrate is not set here because
							// timerCallback records it at the next release.
							if( elapsed > newrate ) {
							
					            sender.cancelTimer( TICK_LABEL_LR );
					            waitingLR = false;
								
								button_states.put( App.TILT_LEFT[0], Boolean.TRUE );
								
		   	            		Command cmd = new Command();
						        cmd.op = "PAD";
				        		cmd.put( "value", App.TILT_LEFT[0] );
				        		cmd.put( "state", "pressed" );
				            	sender.send( cmd );
				            	
				            	pendingLR = true;
				            	sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_LEFT, 50, this );
								
							} else {

					            // Example: 100 ms into a wait that is now 250 ms, the timer is
					            // restarted for the remaining 150 ms.
					            sender.cancelTimer( TICK_LABEL_LR );
								lastLRrate = newrate;
					            sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_LEFT, newrate - elapsed, this );
								// force instant change... need to cancel existing pending timer
					            
							}
						}
					}
				} else {
					
					// A fresh left tilt first releases a held right and cancels its timer, so at
					// most one of left and right is held.
					if( button_states.containsKey( App.TILT_RIGHT[0] )) {
						sender.cancelTimer( TICK_LABEL_LR );
						
						button_states.remove( App.TILT_RIGHT[0] );
						
			            Command cmd = new Command();
				        cmd.op = "PAD";
		        		cmd.put( "value", App.TILT_RIGHT[0] );
		        		cmd.put( "state", "released" );
		            	sender.send( cmd );
					}
					
					button_states.put( App.TILT_LEFT[0], Boolean.TRUE );
					
	            	Command cmd = new Command();
			        cmd.op = "PAD";
	        		cmd.put( "value", App.TILT_LEFT[0] );
	        		cmd.put( "state", "pressed" );
	            	sender.send( cmd );

	            	// The 50 ms timer sets the length of the press before timerCallback releases
	            	// it.
	            	pendingLR = true;
	            	waitingLR = false;
	            	sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_LEFT, 50, this );
				}
				
				// Saved so timerCallback can work out the next interval from the current tilt.
				lastY = y;
				
			} else if (y > DEAD_ZONE) {

				if( pendingLR || button_states.containsKey( App.TILT_RIGHT[0] ) ) {
					if( waitingLR ) {
						
						long newrate = getRateIntervalLR(y);
						if( newrate != lastLRrate ) {

							long now = System.currentTimeMillis();
							long elapsed = now - lastLRtime;
							if( elapsed > newrate ) {
							
					            sender.cancelTimer( TICK_LABEL_LR );
					            waitingLR = false;
								
								button_states.put( App.TILT_RIGHT[0], Boolean.TRUE );
								
		   	            		Command cmd = new Command();
						        cmd.op = "PAD";
				        		cmd.put( "value", App.TILT_RIGHT[0] );
				        		cmd.put( "state", "pressed" );
				            	sender.send( cmd );
				            	
				            	pendingLR = true;
				            	sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_RIGHT, 50, this );
								
							} else {

					            sender.cancelTimer( TICK_LABEL_LR );
								lastLRrate = newrate;
					            sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_RIGHT, newrate - elapsed, this );
								// force instant change... need to cancel existing pending timer
					            
							}
						}
					}

				} else {
					
					// Mirror of the left case: a held left is released before right is pressed.
					if( button_states.containsKey( App.TILT_LEFT[0] )) {
						sender.cancelTimer( TICK_LABEL_LR );
						
						button_states.remove( App.TILT_LEFT[0] );
						
			            Command cmd = new Command();
				        cmd.op = "PAD";
		        		cmd.put( "value", App.TILT_LEFT[0] );
		        		cmd.put( "state", "released" );
		            	sender.send( cmd );
					}
					
					// start right
					button_states.put( App.TILT_RIGHT[0], Boolean.TRUE );
					
	            	Command cmd = new Command();
			        cmd.op = "PAD";
	        		cmd.put( "value", App.TILT_RIGHT[0] );
	        		cmd.put( "state", "pressed" );
	            	sender.send( cmd );
	            	
	            	pendingLR = true;
	            	waitingLR = false;
	            	sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_RIGHT, 50, this );

				}

				lastY = y;
				
			} else {
				
				// Inside the dead zone: stop repeating and release whichever of left or right is
				// held.
				cancelLR();
				
				lastY = y;
			}
		}
		
		// Same press, repeat and adjust logic as left/right, applied to z, where a negative z
		// means down.
		if (z < -DEAD_ZONE) {

			if(pendingUD || button_states.containsKey( App.TILT_DOWN[0] )) {
				// repeating already.. just adjust...
				
				if( waitingUD ) {
					
					// Same rescheduling as the left/right case, using the UD timer and lastUDtime.
					long newrate = getRateIntervalUD(z);
					if( newrate != lastUDrate ) {

						long now = System.currentTimeMillis();
						long elapsed = now - lastUDtime;
						if( elapsed > newrate ) {

				            sender.cancelTimer( TICK_LABEL_UD );
				            waitingUD = false;
				            
							button_states.put( App.TILT_DOWN[0], Boolean.TRUE );

    		            	Command cmd = new Command();
				            cmd.op = "PAD";
	        	    		cmd.put( "value", App.TILT_DOWN[0] );
	        	    		cmd.put( "state", "pressed" );
					    	sender.send( cmd );

	    	            	pendingUD = true;
					    	sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_DOWN, 50, this );
							
						} else {

				            sender.cancelTimer( TICK_LABEL_UD );
							lastUDrate = newrate;
				            sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_DOWN, newrate - elapsed, this );
							// force instant change... need to cancel existing pending timer
				            
						}
					}
				}

			} else {
				
				// A held up is released before down is pressed, so only one of the pair is held.
				if( button_states.containsKey( App.TILT_UP[0] )) {
					sender.cancelTimer( TICK_LABEL_UD );
					
					button_states.remove( App.TILT_UP[0] );
					
		            Command cmd = new Command();
			        cmd.op = "PAD";
	        		cmd.put( "value", App.TILT_UP[0] );
	        		cmd.put( "state", "released" );
	            	sender.send( cmd );
				}

				button_states.put( App.TILT_DOWN[0], Boolean.TRUE );

            	Command cmd = new Command();
		        cmd.op = "PAD";
        		cmd.put( "value", App.TILT_DOWN[0] );
        		cmd.put( "state", "pressed" );
            	sender.send( cmd );

            	// Starts the 50 ms press on the UD timer, independent of the LR timer.
            	pendingUD = true;
            	waitingUD = false;
            	sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_DOWN, 50, this );
				

			}

			lastZ = z;
		} else if( z > DEAD_ZONE ) {
			
			if(pendingUD || button_states.containsKey( App.TILT_UP[0] )) {
				// repeating already.. just adjust...

				if( waitingUD ) {
					
					long newrate = getRateIntervalUD(z);
					if( newrate != lastUDrate ) {

						long now = System.currentTimeMillis();
						long elapsed = now - lastUDtime;
						if( elapsed > newrate ) {

				            sender.cancelTimer( TICK_LABEL_UD );
				            waitingUD = false;
				            
							button_states.put( App.TILT_UP[0], Boolean.TRUE );

    		            	Command cmd = new Command();
				            cmd.op = "PAD";
	        	    		cmd.put( "value", App.TILT_UP[0] );
	        	    		cmd.put( "state", "pressed" );
					    	sender.send( cmd );

	    	            	pendingUD = true;
					    	sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_UP, 50, this );
							
						} else {

				            sender.cancelTimer( TICK_LABEL_UD );
							lastUDrate = newrate;
				            sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_UP, newrate - elapsed, this );
							// force instant change... need to cancel existing pending timer
				            
						}
					}
				}
				
			} else {

				// Mirror of the down case: a held down is released before up is pressed.
				if( button_states.containsKey( App.TILT_DOWN[0] )) {
					sender.cancelTimer( TICK_LABEL_UD );
					
					button_states.remove( App.TILT_DOWN[0] );
					
		            Command cmd = new Command();
			        cmd.op = "PAD";
	        		cmd.put( "value", App.TILT_DOWN[0] );
	        		cmd.put( "state", "released" );
	            	sender.send( cmd );
				}

				button_states.put( App.TILT_UP[0], Boolean.TRUE );

            	Command cmd = new Command();
		        cmd.op = "PAD";
        		cmd.put( "value", App.TILT_UP[0] );
        		cmd.put( "state", "pressed" );
            	sender.send( cmd );

            	pendingUD = true;
            	waitingUD = false;
            	sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_UP, 50, this );
			}
			
			lastZ = z;
		} else {

			// z inside the dead zone ends the up/down repeat and releases any held button.
			cancelUD();
			
			lastZ = z;
			
		}
		
	}

	@Override
	public void timerCallback( int label, int extra ) {

		if( label == TICK_LABEL_LR ) {

			// A held button means a press period has ended. If rate is 0 (tilt past LEVEL2) the
			// button is not released, waitingLR stays false, and the timer restarts with a zero
			// interval, so the button stays held while the tilt stays that far.
			if( button_states.containsKey( App.TILT_LEFT[0] ) ) {

				long rate = getRateIntervalLR(lastY);
				if( rate > 0 ) {
				
					button_states.remove( App.TILT_LEFT[0] );
				
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_LEFT[0] );
					cmd.put( "state", "released" );
					sender.send( cmd );
					
					waitingLR = true;
				}
				
				// Recorded so processSensorEvent can compare a new rate and work out the elapsed
				// part of this wait.
				lastLRrate = rate;
				lastLRtime = System.currentTimeMillis();
					    	            	
				sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_LEFT, rate, this );
			
			} else if( button_states.containsKey( App.TILT_RIGHT[0] ) ) {
			
				long rate = getRateIntervalLR(lastY);
				if( rate > 0 ) {
				
					button_states.remove( App.TILT_RIGHT[0] );
				
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_RIGHT[0] );
					cmd.put( "state", "released" );
					sender.send( cmd );

					waitingLR = true;
				}
				
				lastLRrate = rate;
				lastLRtime = System.currentTimeMillis();
					    	            	
				sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_RIGHT, rate, this );
			
			} else {
			
				// No button held means a wait has ended, and extra tells which direction to press
				// again for the next 50 ms.
				if( extra == TICK_EXTRA_LEFT ) {
					button_states.put( App.TILT_LEFT[0], Boolean.TRUE );
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_LEFT[0] );
					cmd.put( "state", "pressed" );
					sender.send( cmd );
					
					sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_LEFT, 50, this );
					waitingLR = false;
					
				} else if( extra == TICK_EXTRA_RIGHT ) {

					button_states.put( App.TILT_RIGHT[0], Boolean.TRUE );
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_RIGHT[0] );
					cmd.put( "state", "pressed" );
					sender.send( cmd );

					sender.startTimer( TICK_LABEL_LR, TICK_EXTRA_RIGHT, 50, this );
					waitingLR = false;
				}
			}
			
		} else if( label == TICK_LABEL_UD ) {

			// Same cycle as left/right: a held button is released unless the tilt from lastZ is
			// past LEVEL2, and then the wait or hold timer is started.
			if( button_states.containsKey( App.TILT_UP[0] ) ) {

				long rate = getRateIntervalUD(lastZ);
				
				if( rate > 0 ) {

					button_states.remove( App.TILT_UP[0] );

					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_UP[0] );
					cmd.put( "state", "released" );
					sender.send( cmd );
			
					waitingUD = true;
				}

				lastUDrate = rate;
				lastUDtime = System.currentTimeMillis();
				
            	sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_UP, rate, this );

			} else if( button_states.containsKey( App.TILT_DOWN[0] ) ) {

				long rate = getRateIntervalUD(lastZ);

				if( rate > 0 ) {
				
					button_states.remove( App.TILT_DOWN[0] );

					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_DOWN[0] );
					cmd.put( "state", "released" );
					sender.send( cmd );
				
					waitingUD = true;
				}

				lastUDrate = rate;
				lastUDtime = System.currentTimeMillis();
				
            	sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_DOWN, rate, this );

				
			} else {

				// End of a wait: press again in the direction carried by extra and start the 50 ms
				// press timer.
				if( extra == TICK_EXTRA_UP ) {
					
					button_states.put( App.TILT_UP[0], Boolean.TRUE );
					// repeat mode... we need to prime a timer...
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_UP[0] );
					cmd.put( "state", "pressed" );
					sender.send( cmd );

					sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_UP, 50, this );
					
					waitingUD = false;
					
				} else if( extra == TICK_EXTRA_DOWN ) {
					
					button_states.put( App.TILT_DOWN[0], Boolean.TRUE );
					// repeat mode... we need to prime a timer...
					Command cmd = new Command();
					cmd.op = "PAD";
					cmd.put( "value", App.TILT_DOWN[0] );
					cmd.put( "state", "pressed" );
					sender.send( cmd );

					sender.startTimer( TICK_LABEL_UD, TICK_EXTRA_DOWN, 50, this );
					
					waitingUD = false;
					
				}
			}
		}
	}

	// return 0 for pause...
	public long getRateIntervalUD( float sensorValue ) {
		
		// With the default thresholds, 5.0 is past 4.925 and gives 0 (hold), 4.0 gives 250 ms, and
		// 3.0 gives 500 ms.
		float abs_value = Math.abs( sensorValue );
		
		if( abs_value > LEVEL2 ) {
        	return( 0 );
        } else if( abs_value > LEVEL1 ){
        	return( 250 );
        } else {
        	return( 500 );
        }
	}

	
	// return 0 for pause...
	public long getRateIntervalLR( float sensorValue ) {
		
		// Uses the same thresholds as the up/down axis, so both axes repeat at the same speeds for
		// the same tilt.
		float abs_value = Math.abs( sensorValue );

		if( abs_value > LEVEL2 ) {
        	return( 0 );
        } else if( abs_value > LEVEL1 ){
    		return( 250 );
    	} else {
        	return( 500 );
        }
	}

	/**
	 * The timer is cancelled only when a repeat is pending. At most one of up/down is released,
	 * because pressing one always releases the other first.
	 */
	void cancelUD() {
		if( pendingUD ) {
            sender.cancelTimer( TICK_LABEL_UD );
            pendingUD = false;
            waitingUD = false;
        }
        
		if( button_states.containsKey( App.TILT_UP[0] )) {
			button_states.remove( App.TILT_UP[0] );
			
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put( "value", App.TILT_UP[0] );
			cmd.put( "state", "released" );
			sender.send( cmd );
		} else if( button_states.containsKey( App.TILT_DOWN[0] )) {
			button_states.remove( App.TILT_DOWN[0] );
			
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put( "value", App.TILT_DOWN[0] );
			cmd.put( "state", "released" );
			sender.send( cmd );
		}
	}

	/**
	 * Same as cancelUD for the left/right timer and buttons.
	 */
	void cancelLR() {
		if( pendingLR ) {
            sender.cancelTimer( TICK_LABEL_LR );
            pendingLR = false;
            waitingLR = false;
        }
        
		if( button_states.containsKey( App.TILT_LEFT[0] )) {
			button_states.remove( App.TILT_LEFT[0] );
			
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put( "value", App.TILT_LEFT[0] );
			cmd.put( "state", "released" );
			sender.send( cmd );
		} else  if( button_states.containsKey( App.TILT_RIGHT[0] )) {
			button_states.remove( App.TILT_RIGHT[0] );
			
			Command cmd = new Command();
			cmd.op = "PAD";
			cmd.put( "value", App.TILT_RIGHT[0] );
			cmd.put( "state", "released" );
			sender.send( cmd );
		}
	}

	@Override
	public void reconfigure()
	{
		// Without a sender there is no config to read, so the current thresholds stay.
		if( null == sender ) return;
		
		Object raw_deadzone = sender.getConfig(this, "deadzone");
		Object raw_level1 = sender.getConfig(this, "level1");
		Object raw_level2 = sender.getConfig(this, "level2");
		
		
		// All three values must be present. They are parsed into locals before any field is
		// assigned, so a malformed value leaves every threshold unchanged.
		if( null != raw_deadzone && null != raw_level1 && null != raw_level2 ) {
			try{
				float new_deadzone = Float.parseFloat(raw_deadzone.toString());
				float new_level1 = Float.parseFloat(raw_level1.toString());
				float new_level2 = Float.parseFloat(raw_level2.toString());
			
				// Example: deadzone 0.4, level1 0.25 and level2 0.375 give 2.0, 3.95 and 4.925.
				// Both levels are measured from LIMIT_LR and are used for both axes.
				DEAD_ZONE = new_deadzone * DEFAULT_DEADZONE_REGION;
				LEVEL1 = DEAD_ZONE + new_level1 * (LIMIT_LR-DEAD_ZONE);
				LEVEL2 = DEAD_ZONE + new_level2 * (LIMIT_LR-DEAD_ZONE);
			} catch ( Exception e )
			{ 
				// keep the current values on malformed config
			}
		}
		
		configuring = false;
	}
	
	@Override
	public void dispose() {
		
		// Held buttons are released while the sender still exists, since the release commands go
		// through it.
		cancelUD();
		cancelLR();
		
		sender = null;
		
	}
	
	@Override
	public String getConfigLabel() 
	{
		// Config values are looked up under ControllerTilt's class name rather than this class's
		// name.
		return ControllerTilt.class.getName();
	}
	

}
