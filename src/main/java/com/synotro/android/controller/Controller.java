/*
 * Runs the full-screen controller: it picks one Pad from a table keyed by mode string, lets it
 * draw into the root layout, feeds it touch and sensor events, and forwards the commands it
 * produces to a bound NetworkService. Messages posted to msgHandler switch screens, toggle the
 * tilt filter and raw sensor streams, open keyboard and text dialogs, speak text and drive HTML5
 * pads. The same handler also carries key-repeat ticks and the timers that pads and filters
 * request through the CommandSender. Lifecycle methods bind and unbind the service, pause sensors
 * and sound, and record session stats as the activity result. When a screen needs another
 * orientation, chooseScreen saves the screen in the intent extras, sets reorient and asks for the
 * rotation.
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MPMetrics;
import com.synotro.android.controller.screens.Controller1Button;
import com.synotro.android.controller.screens.Controller2Button;
import com.synotro.android.controller.screens.Controller3Button;
import com.synotro.android.controller.screens.Controller4Button;
import com.synotro.android.controller.screens.ControllerAccMouse;
import com.synotro.android.controller.screens.ControllerDPADMouse;
import com.synotro.android.controller.screens.ControllerHTML5;
import com.synotro.android.controller.screens.ControllerMouse;
import com.synotro.android.controller.screens.ControllerOptions;
import com.synotro.android.controller.screens.ControllerRace;
import com.synotro.android.controller.screens.ControllerTilt;
import com.synotro.android.controller.screens.SensorFilterTilt;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * Listens for touches on the root layout, for dismissal of its own dialogs, and for text-to-speech
 * engine start-up and utterance completion.
 */
public class Controller extends Activity implements View.OnTouchListener, DialogInterface.OnDismissListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * Ids passed to showDialog and removeDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_TILT_CONFIG = 1;
	private static final int DIALOG_FILTER_TILT_CONFIG = 2;
	private static final int DIALOG_CONFIRM_BACK = 3;
	private static final int DIALOG_DISPLAY_DLG = 4;
	private static final int DIALOG_SKB = 5;
	/**
	 * Period in milliseconds of the self-reposting message 20 that calls repeatKeys, so held keys
	 * repeat ten times a second.
	 */
	private static final long REPEAT_INTERVAL = 100L;

	MPMetrics mMPMetrics;
	
	/**
	 * Pad instances keyed by mode. Each instance is reused every time its mode is chosen, and all
	 * of them are disposed in onDestroy.
	 */
	private HashMap<String,Pad> pads;
	/**
	 * Mode of the pad on screen, or null when nothing rendered. When it is non-null, sensors were
	 * opened for that pad and must be reset before another is drawn.
	 */
	private String current;
	private int height;
	private int width;
	private RelativeLayout core;
	/**
	 * startTime and eventCount are reset in each onStart and reported by saveStats.
	 */
	private long startTime;
	private int eventCount;
	private ToneGenerator toneGenerator;
	private Vibrator vibrator;
	private boolean disableClicks;
	private Pad currentPad;
	private SensorFilter currentFilter;
	private NetworkService service;
	/**
	 * True when the screen was chosen with panel type "stateevents". It is passed to Pad.process
	 * and send_pad_commands, and it stops repeat ticks.
	 */
	private boolean stateevents;
	/**
	 * Set between onPause and onResume. While set, vibration and beeps are dropped and activate
	 * only records a sensor without registering it.
	 */
	private boolean paused;
	private AudioManager audioManager;
	private boolean first;
	private SharedPreferences preferences;
	/**
	 * Lets saveStats build the result only once per activity.
	 */
	private boolean statsSet;
	private boolean tilt;
	/**
	 * sendAcc and sendOri switch the raw MOT and ORI streams that message 33 turns on or off.
	 */
	private boolean sendAcc;
	private boolean sendOri;
	private boolean gyroAvailable;
	/**
	 * skb and dlg hold payloads from the handler until onCreateDialog builds the dialog; it then
	 * clears them.
	 */
	private HashMap<String, Object> skb;
	private HashMap<String, Object> dlg;
    private SensorManager mSensorManager;
    private SensorController sensorcontrol;
    /**
     * Set once chooseScreen has requested a rotation. It makes onStart skip binding, onStop skip
     * the "paddismiss" notice, and onResume skip sensor re-registration and the "resume" notice.
     */
    private boolean reorient;
    private TextToSpeech mTts;
    private boolean canTTS;
    /**
     * canTTS goes false once the engine fails to start or lacks the language; usingTTS marks an
     * utterance in progress.
     */
    private boolean inTTS;
    private boolean usingTTS;
    private NetworkServiceConnectionImpl connection;
	
	/**
	 * Dispatches every message on the main thread, so the fields it touches need no locking. Codes
	 * below 100 are commands; timer messages use 1000 + id and 2000 + id.
	 */
	private Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					// The delivered service is handed this handler through setController and is
					// detached again in onStop and onDestroy.
					service = (NetworkService)msg.obj;
					service.setController(this);
					break;
	
				case 2:
					// Once the service is lost, every send below is skipped until it is bound
					// again.
					service = null;
					break;
					
				case 4:
					HashMap<String, Object> attrs = (HashMap<String, Object>)msg.obj;
					// A "format" entry becomes the panel type, and "options" is cast to a
					// JSONArray.
					chooseScreen(String.valueOf(attrs.get("type")),
							attrs.containsKey("format") ? String.valueOf(attrs.get("format")) : null,
							attrs.containsKey("options") ? (JSONArray)attrs.get("options") : null);
					break;
					
				case 34:
					if (!paused) {
						// The payload is a Long duration in milliseconds.
						vibrator.vibrate(((Long)msg.obj).longValue());
					}
					break;
				
				case 35:
					if (!paused) {
						toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
					}
					break;

				case 48:
					// Message.obtain(msg) copies what, arg1 and obj, so the same text can be
					// posted again. Without an engine, one is created and the copy returns after
					// 100 ms, because onInit arrives later. A failed speak retries every 500 ms
					// while arg1 stays below 10. A busy engine retries every 2 s while arg1 stays
					// below 5. After a successful speak, a copy with arg1 0 is queued for 2 s
					// later. onUtteranceCompleted removes every pending 48.
					if (canTTS) {
						Message m = Message.obtain(msg);

						if (mTts == null) {
							mTts = new TextToSpeech(Controller.this, Controller.this);
							sendMessageDelayed(m, 100L);
						}
						else {
							if (!usingTTS) {
								HashMap<String,String> params = new HashMap<String,String>(4);
								params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "KEY");
								// Text is spoken on the alarm stream. The utterance id is needed
								// for onUtteranceCompleted to be called at all.
								params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
								if (mTts.speak(msg.obj.toString(), TextToSpeech.QUEUE_ADD, params) != -1) {
									usingTTS = true;
									m.arg1 = 0;
									sendMessageDelayed(m, 2000L);
								}
								else {
									m.arg1 += 1;
									if (m.arg1 < 10) {
										sendMessageDelayed(m, 500L);
									}
								}
							}
							else {
								m.arg1 += 1;
								if (m.arg1 < 5) {
									sendMessageDelayed(m, 2000L);
								}
							}
						}
					}
					break;

				case 32:
				{
					HashMap<String, Object> cmd = (HashMap<String, Object>)msg.obj;
					// Any state other than "on", including a missing one, turns tilt off.
					if ("on".equals(cmd.get("state"))) {
						enableTilt();
					}
					else {
						disableTilt();
					}
				}
					break;

				case 33:
				{
					HashMap<String, Object> cmd = (HashMap<String, Object>)msg.obj;
					// Sensor names other than "ACC" and "ORI" are ignored, and so is "ORI" on a
					// device without a gyroscope.
					if ("ACC".equals(cmd.get("sensor"))) {
						if ("on".equals(cmd.get("state"))) {
							sendAcc = true;
							sensorcontrol.activate(Sensor.TYPE_ACCELEROMETER);
						}
						else {
							sendAcc = false;
							sensorcontrol.deactivate(Sensor.TYPE_ACCELEROMETER);
						}
					}
					else if ("ORI".equals(cmd.get("sensor")) && gyroAvailable) {
						if ("on".equals(cmd.get("state"))) {
							sendOri = true;
							sensorcontrol.activate(Sensor.TYPE_GYROSCOPE);
						}
						else {
							sendOri = false;
							sensorcontrol.deactivate(Sensor.TYPE_GYROSCOPE);
						}
					}
				}
					break;
				
				case 52:
				{
					HashMap<String, Object> cmd = (HashMap<String, Object>)msg.obj;
					// "dismiss" only closes the keyboard, "numbers" reopens it for digits, and any
					// other restriction value does nothing. A payload without restrictions opens
					// the plain text keyboard.
					if (cmd.containsKey("restrictions")) {
						if ("dismiss".equals(cmd.get("restrictions"))) {
							// Removing first matters because showDialog reuses a cached dialog
							// without calling onCreateDialog again. Without it, a new skb payload
							// would never reach SkbDlg.
							removeDialog(DIALOG_SKB);
						}
						else if ("numbers".equals(cmd.get("restrictions"))) {
							removeDialog(DIALOG_SKB);
							skb = cmd;
							// Dialogs are not shown while the activity is finishing, since its
							// window is going away.
							if (!isFinishing()) {
								showDialog(DIALOG_SKB);
							}
						}
					}
					else {
						removeDialog(DIALOG_SKB);
						skb = cmd;
						if (!isFinishing()) {
							showDialog(DIALOG_SKB);
						}
					}
				}
					break;
	
				case 20:
					// The tick posts itself again, forming one chain. chooseScreen and onDestroy
					// end it with removeMessages(20).
					repeatKeys();
					msgHandler.sendEmptyMessageDelayed(20, REPEAT_INTERVAL);
					break;

				case 51:
					if (service != null) {
						// Commands from SkbDlg and CommandDlg arrive here, posted through the
						// handler.
						service.send_command((Command)msg.obj);
					}
					break;
	
				case 50:
					// As for the keyboard, the cached dialog is removed so the new payload is shown.
					removeDialog(DIALOG_DISPLAY_DLG);
					dlg = (HashMap<String, Object>)msg.obj;
					if (!isFinishing()) {
						showDialog(DIALOG_DISPLAY_DLG);
					}
					break;

				case 59:
					// An HTML5 pad may still be loading, so bind waits for ready(). Otherwise a
					// fresh copy returns each second with arg1 counting attempts, and after 20
					// tries (about 20 s) the payload is dropped.
					if (currentPad != null && ControllerHTML5.class.isInstance(currentPad) && currentPad.ready()) {
						((ControllerHTML5)currentPad).bind((HashMap<String, Object>)msg.obj);
					}
					else if (msg.arg1 < 20) {
						Message m = Message.obtain();
						m.what = 59;
						m.obj = msg.obj;
						m.arg1 = msg.arg1 + 1;
						msgHandler.sendMessageDelayed(m, 1000L);
					}
					break;
					
				case 60:
					// Unbind is neither delayed nor retried; a pad that is not HTML5 drops it.
					if (currentPad != null && ControllerHTML5.class.isInstance(currentPad)) {
						((ControllerHTML5)currentPad).unbind((HashMap<String, Object>)msg.obj);
					}
					break;

				case 62:
					// Same wait-and-retry rule as message 59, for updates.
					if (currentPad != null && ControllerHTML5.class.isInstance(currentPad) && currentPad.ready()) {
						((ControllerHTML5)currentPad).update((HashMap<String, Object>)msg.obj);
					}
					else if (msg.arg1 < 20) {
						Message m = Message.obtain();
						m.what = 62;
						m.obj = msg.obj;
						m.arg1 = msg.arg1 + 1;
						msgHandler.sendMessageDelayed(m, 1000L);
					}
					break;

				case 63:
					// Same wait-and-retry rule as message 59, for selections.
					if (currentPad != null && ControllerHTML5.class.isInstance(currentPad) && currentPad.ready()) {
						((ControllerHTML5)currentPad).select((HashMap<String, Object>)msg.obj);
					}
					else if (msg.arg1 < 20) {
						Message m = Message.obtain();
						m.what = 63;
						m.obj = msg.obj;
						m.arg1 = msg.arg1 + 1;
						msgHandler.sendMessageDelayed(m, 1000L);
					}
					break;

				default:
					// Pad timer messages are numbered 1000 + label, filter timers 2000 + label
					if (1000 == msg.what - msg.arg1) {
						((Pad)msg.obj).timerCallback(msg.arg1, msg.arg2);
					}
					else if (2000 == msg.what - msg.arg1) {
						((SensorFilter)msg.obj).timerCallback(msg.arg1, msg.arg2);
					}
					break;
				}
			super.handleMessage(msg);
		}
	};

	/**
	 * Given to every pad and to the tilt filter. It routes their commands to the service, their
	 * timers into msgHandler, and their settings reads to preferences.
	 */
	private CommandSender sender = new CommandSender() {
		public void log_event(String event, JSONObject eventProperties) {
			((App)getApplication()).track(mMPMetrics, event, eventProperties);
		}

		public void send(Command cmd) {
			// Commands are dropped while no service is bound.
			if (service != null) {
				service.send_command(cmd);
			}
		}
		
		public void send(List<Command> lst) {
		}
		
		// For example, id 3 with a 250 ms interval posts what 1003, which calls
		// pad.timerCallback(3, seq) about 250 ms later; seq comes back unchanged.
		public void startTimer(int id, int seq, long interval, Pad pad) {
			Message m = Message.obtain();
			m.obj = pad;
			m.arg1 = id;
			m.arg2 = seq;
			m.what = 1000 + id;
			msgHandler.sendMessageDelayed(m, interval);
		}
		
		public void startTimer(int id, int seq, long interval, SensorFilter filter) {
			Message m = Message.obtain();
			m.obj = filter;
			m.arg1 = id;
			m.arg2 = seq;
			m.what = 2000 + id;
			msgHandler.sendMessageDelayed(m, interval);
		}
		
		// Removes pending timers with this id for pads and filters alike.
		public void cancelTimer(int id) {
			msgHandler.removeMessages(1000 + id);
			msgHandler.removeMessages(2000 + id);
		}
		
		public void click() {
			// Honors the disable-clicks preference read in onCreate.
			if (!disableClicks) {
				playClick();
			}
		}
		
		public void configure(Pad pad) {
			viewPadConfiguration(pad);
		}
		
		public Object getConfig(Pad pad, String key) {
			return getPadConfig(pad, key);
		}
		
		public Object getConfig(SensorFilter filter, String key) {
			return getFilterConfig(filter, key);
		}
		
		// Opens, with caching allowed, a connection the caller must still read. Any exception,
		// such as a malformed URL, is logged and gives null, so callers must check the result.
		public URLConnection loadRemoteResource(String src) {
			URLConnection conn;
			
			try {
				conn = (new URL(src)).openConnection();
				conn.setUseCaches(true);
			}
			catch(Exception e) {
				Log.v("Controller","Exception processing [" + src + "]:" + e.getMessage(), e);
				conn = null;
			}
			
			return conn;
		}

		public InputStream loadRawResource(int id) {
			return getResources().openRawResource(id);
		}
	};
	
	/**
	 * Records which sensors are wanted, so that resume can register them again after close, and
	 * whether the listener is attached at all.
	 */
	private class SensorController implements SensorEventListener {
		private boolean orientation;
		private boolean accelerometer;
		private boolean magneticfield;
		private boolean prox;
		private boolean gyro;
		private boolean registered;
		private SensorManager manager;
		
		void SensorController() {
			orientation = false;
			accelerometer = false;
			magneticfield = false;
			prox = false;
			gyro = false;
			registered = false;
		}
		
		/**
		 * Only the accelerometer and gyroscope are handled. A present sensor is recorded even
		 * while paused and is registered by the next resume. A missing sensor leaves its flag
		 * false.
		 */
		void activate(int type) {
			Sensor s;

			if (type == Sensor.TYPE_ACCELEROMETER) {
				if ((s =  manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
					accelerometer = true;
					if (!paused) {
						manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
						registered = true;
					}
				}				
			}
			
			if (type == Sensor.TYPE_GYROSCOPE) {
				if ((s =  manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)) != null) {
					gyro = true;
					if (!paused) {
						manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
						registered = true;
					}
				}				
			}
		}
		
		/**
		 * Acts only when the sensor's flag is set and unregisters just that sensor; registered
		 * stays true.
		 */
		void deactivate(int type) {
			if (type == Sensor.TYPE_ACCELEROMETER && accelerometer) {
				accelerometer = false;
				manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			}
			else if (type == Sensor.TYPE_GYROSCOPE && gyro) {
				gyro = false;
				manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
			}
		}
		
		/**
		 * Stores the manager and registers each sensor the pad requires that the device has, at
		 * game rate. Flags set earlier are kept, which is why chooseScreen resets before opening a
		 * new pad.
		 */
		void open(SensorManager manager, Pad pad) {
			Sensor s;
			this.manager = manager;
			
			if (pad.requireSensor(Sensor.TYPE_ACCELEROMETER)) {
				if ((s =  manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
					accelerometer = true;
					manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
					registered = true;
				}
			}
			if (pad.requireSensor(Sensor.TYPE_ORIENTATION)) {
				if ((s =  manager.getDefaultSensor(Sensor.TYPE_ORIENTATION)) != null) {
					orientation = true;
					manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
					registered = true;
				}
			}
			if (pad.requireSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
				if ((s =  manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) != null) {
					magneticfield = true;
					manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
					registered = true;
				}
			}
			if (pad.requireSensor(Sensor.TYPE_GYROSCOPE)) {
				if ((s =  manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)) != null) {
					gyro = true;
					manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
					registered = true;
				}
			}
			if (pad.requireSensor(Sensor.TYPE_PROXIMITY)) {
				if ((s =  manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)) != null) {
					prox = true;
					manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
					registered = true;
				}
			}
		}
		
		/**
		 * Registers again every sensor still flagged. onResume calls it unless a rotation was
		 * requested.
		 */
		void resume(SensorManager manager) {
			Sensor s;

			if (accelerometer) {
				s =  manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
				registered = true;
			}
			if (orientation) {
				s =  manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
				registered = true;
			}
			if (magneticfield) {
				s =  manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
				registered = true;
			}
			if (gyro) {
				s =  manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
				registered = true;
			}
			if (prox) {
				s =  manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
				registered = true;
			}
		}
		
		/**
		 * Unregisters and forgets every sensor, so a later resume registers nothing.
		 */
		void reset(SensorManager manager) {
			close(manager);
			orientation = false;
			accelerometer = false;
			magneticfield = false;
			gyro = false;
			prox= false;
		}
		
		/**
		 * Unregisters all sensors but keeps the flags, so resume can restore them after onStop.
		 */
		void close(SensorManager manager) {
			if (registered) {
				manager.unregisterListener(this);
				registered = false;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Every reading goes to the pad, the filter and the raw streams in processSensorEvent.
			Controller.this.processSensorEvent(event);
		}
	}
	
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
	     // Handles NETWORK_NOTICE broadcasts. The receiver is registered in onCreate and
	     // unregistered in onDestroy.
	     public void onReceive(Context context, Intent bundle) {
	    	 Controller.this.processIntent(bundle);
	    }
	 };
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		reorient = false;
		service = null;

		mMPMetrics = MPMetrics.getInstance(this, "YOUR_MIXPANEL_TOKEN");

		// These super-properties go with every tracked event: the stored email (or "" when unset),
		// the App's device id and the build model, maker and product. A JSON error leaves them
		// partly filled.
		JSONObject props = new JSONObject();
		try {
			String email = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), "");
			props.put("mp_name_tag", email);
			props.put("deviceuid", ((App)getApplication()).getId());
			props.put("user_id", email);
			props.put("model", android.os.Build.MODEL);
			props.put("manufacturer", android.os.Build.MANUFACTURER);
			props.put("product", android.os.Build.PRODUCT);
		}
		catch (org.json.JSONException jsonerror) {
		}
		mMPMetrics.registerSuperProperties(props);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.controller);
		
		core = ((RelativeLayout)findViewById(R.id.controller));
		
		// Touches anywhere on the root layout reach onTouch and from there the current pad.
		core.setOnTouchListener(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		sendOri = false;
		sendAcc = false;
		toneGenerator = null;
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// Mode strings map to pad instances; "accmouse" falls back to "mouse" in chooseScreen when
		// there is no gyroscope.
		pads = new HashMap<String,Pad>(18);
		pads.put("1BTN", new Controller1Button(sender));
		pads.put("NES", new Controller2Button(sender));
		pads.put("3BTN", new Controller3Button(sender));
		pads.put("SNES", new Controller4Button(sender));
		pads.put("accmouse", new ControllerAccMouse(sender));
		pads.put("DPADMOUSE", new ControllerDPADMouse(sender));
		pads.put("mouse", new ControllerMouse(sender));
		pads.put("RACE", new ControllerRace(sender));
		pads.put("TILT", new ControllerTilt(sender));
		pads.put("OPTIONS", new ControllerOptions(sender));
		pads.put("HTML5", new ControllerHTML5(sender));
		current = null;
		currentPad = null;
		currentFilter = null;
		stateevents = false;
		// The display size is read once and passed to every render call.
		height = getWindowManager().getDefaultDisplay().getHeight();
		width = getWindowManager().getDefaultDisplay().getWidth();
		disableClicks = preferences.getBoolean(getString(R.string.pref_disable_clicks), false);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		first = true;
		statsSet = false;
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensorcontrol = new SensorController();
        // The manager is set here so activate works before any pad has opened sensors.
        sensorcontrol.manager = mSensorManager;
        gyroAvailable = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;

		IntentFilter filter = new IntentFilter();
	    filter.addAction(NetworkService.NETWORK_NOTICE);
	    registerReceiver(networkReceiver, filter);

		// Restores the screen saved in the intent extras. Options that do not parse to a JSON
		// array become null. For example, null options are saved by chooseScreen as the text
		// "null", which parses to null.
		if (it.hasExtra(Intent.EXTRA_TITLE)) {
			Object o = null;
			if (it.hasExtra(Intent.EXTRA_TEXT)) {
				o = JSONValue.parse(it.getStringExtra(Intent.EXTRA_TEXT));
			}
			chooseScreen(it.getStringExtra(Intent.EXTRA_TITLE), it.getStringExtra(Intent.EXTRA_UID), JSONArray.class.isInstance(o) ? (JSONArray)o : null);
		}
		
		tilt = false;
		dlg = null;
		skb = null;
		
		// The speech engine is created lazily by the first message 48.
		initTTS();
	}
	

	@Override
	public void onDestroy()  {
		Iterator<Pad> iter;
		
		super.onDestroy();
		
		// Clears the service's reference to the handler before the activity goes away.
		if (service != null) {
			service.setController(null);
			service = null;
		}
		
		if (connection != null) {
			unbindService(connection);
			connection = null;
		}
		
		unregisterReceiver(networkReceiver);	
		// Ends the repeat-tick chain so it stops running after destruction.
		msgHandler.removeMessages(20);
		
		// Sensors only need a full reset when a pad was on screen.
		if (current != null) {
			sensorcontrol.reset(mSensorManager);
		}
		
		App.nullViewDrawablesRecursive(core);
		
		// Disposes every pad, including ones that were never shown.
		iter = pads.values().iterator();
		while(iter.hasNext()) {
			iter.next().dispose();
		}
		
		if (currentFilter != null) {
			currentFilter.dispose();
		}
		
		// Sends any queued analytics events.
		mMPMetrics.flush();

		System.gc();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts a new stats period; saveStats reports it only if no result was set yet.
		startTime = System.currentTimeMillis();
		eventCount = 0;
		// Skipped while a requested rotation is pending.
		if (!reorient) {
			performBind();
		}
	}
	
	@Override
	public void onStop() {
		Command cmd;

		super.onStop();
		// saveStats runs first, so a stop that is not followed by finishing still leaves a result.
		saveStats();
		if (service != null) {
			// The "paddismiss" notice is not sent when the stop comes from a requested rotation.
			if (!reorient) {
				cmd = new Command();
				cmd.op = "NOTIFY";
				cmd.put("event", "paddismiss");
				service.send_command(cmd);
			}
			service.setController(null);
			service = null;
		}	
		if (connection != null) {
			unbindService(connection);
			connection = null;
		}
		
		// Shuts the engine down and resets the speech state, so the next message 48 builds a new
		// engine.
		if (mTts != null) {
			mTts.shutdown();
			initTTS();
		}
		// Keeps the sensor flags so onResume can register them again.
		sensorcontrol.close(mSensorManager);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent ri;
		Command cmd;
		paused = false;

		// Released in onPause, so it is recreated here at volume 100 on the system stream.
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		}
		
		if (first) {
			first = false;
		}

		// During a requested rotation, sensors and the "resume" notice are skipped.
		if (!reorient) {
			sensorcontrol.resume(mSensorManager);
			
			if (service != null) {
				cmd = new Command();
				cmd.op = "NOTIFY";
				cmd.put("event", "resume");
				service.send_command(cmd);
			}
		}

		// Tells NetworkService by broadcast that the controller is active again; onPause sends
		// CMD_PAUSE.
		ri = new Intent();
		ri.setAction(NetworkService.NETWORK_ACTION);
		ri.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_RESUME);
		this.sendBroadcast(ri);
		
		{
			JSONObject props = new JSONObject();
			long now = System.currentTimeMillis();
			try {
				props.put("timestamp", now);
				props.put("ht", App.formatDateISO8601(now));
			}
			catch (org.json.JSONException jsonerror) {
			}
			((App)getApplication()).track(mMPMetrics, "Resume" + getClass().getSimpleName(), props);
		}
}

	@Override
	public void onPause() {
		super.onPause();
		Intent pi;
		paused = true;

		pi = new Intent();
		pi.setAction(NetworkService.NETWORK_ACTION);
		pi.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_PAUSE);
		this.sendBroadcast(pi);
		
		// The tone generator is released while paused, and onResume recreates it.
		toneGenerator.release();
		toneGenerator = null;
		vibrator.vibrate(0);

		{
			JSONObject props = new JSONObject();
			long now = System.currentTimeMillis();
			try {
				props.put("timestamp", now);
				props.put("ht", App.formatDateISO8601(now));
			}
			catch (org.json.JSONException jsonerror) {
			}
			((App)getApplication()).track(mMPMetrics, "Leave" + getClass().getSimpleName(), props);
		}
	}
	
	/**
	 * Checks orientation first: "OPTIONS" needs portrait, "HTML5" follows the orientation in its
	 * options, and every other mode needs landscape. A mismatch requests the rotation and returns
	 * without rendering. Otherwise it resets the previous pad, renders the new one, opens its
	 * sensors and sets up repeat ticks.
	 */
	void chooseScreen(String mode, String paneltype, JSONArray options) {
		Pad p;
		boolean valid;
		
		valid = false;
		// The activity that a turn of the screen recreates shows the screen from its intent.
		getIntent().putExtra(Intent.EXTRA_TITLE, mode).putExtra(Intent.EXTRA_UID, paneltype).putExtra(Intent.EXTRA_TEXT, String.valueOf(options));
		if ("OPTIONS".equals(mode)) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				reorient = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}
		else if ("HTML5".equals(mode)) {
			// Only a JSON object in the first slot of options can carry an orientation. Without one
			// the page fails to render.
			if (options != null && !options.isEmpty() && org.json.simple.JSONObject.class.isInstance(options.get(0))) {
				// json-simple objects are HashMaps, so the first option can be read as a map.
				HashMap<String,Object> bits = (HashMap<String,Object>)options.get(0);
				if (bits.containsKey("orientation")) {
					if ("landscape".equals(bits.get("orientation").toString())) {
						if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
							reorient = true;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							return;
						}
					}
					else if ("portrait".equals(bits.get("orientation").toString())) {
						if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
							reorient = true;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							return;
						}
					}
				}
			}
		}
		else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				reorient = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			}				
		}
		
		// The previous pad's sensors and state are cleared before a new pad draws into the same
		// layout.
		if (current != null) {
			sensorcontrol.reset(mSensorManager);
			if (currentPad != null) {
				currentPad.reset();
			}
		}
		
		System.gc();
		p = null;
		if (pads.containsKey(mode)) {
			p = pads.get(mode);
			// Without a gyroscope the mouse pad is drawn, but current still records "accmouse".
			if (!gyroAvailable && "accmouse".equals(mode)) {
				p = pads.get("mouse");
			}
			// An unknown mode leaves valid false.
			valid = p.render(core, width, height, options);
		}
		// When render fails, current and currentPad become null: the previous pad was reset above.
		if (valid) {
			sensorcontrol.open(mSensorManager, p);
			current = mode;
			currentPad = p;
			// With "stateevents", pads report state and no repeat ticks run. Otherwise the chain
			// is removed before it is restarted, so only one runs.
			if (paneltype != null && "stateevents".equals(paneltype)) {
				stateevents = true;
				msgHandler.removeMessages(20);
			}
			else {
				stateevents = false;
				msgHandler.removeMessages(20);
				msgHandler.sendEmptyMessageDelayed(20, REPEAT_INTERVAL);
			}
		}
		else {
			current = null;
			currentPad = null;
		}
	}
	
	/**
	 * Counts the command in the stats and sends it on the service's mouse channel when one is
	 * bound.
	 */
	void sendMouseCommand(Command m) {
		eventCount++;
		if (service != null)
		{
			service.send_mouse_commands(m);
		}
	}

	/**
	 * The pad fills the list and returns how many commands it added. A positive count is added to
	 * the stats, sent as one batch and may click. Returning true consumes each event, so the
	 * layout keeps receiving the rest of a gesture.
	 */
	public boolean onTouch(View view, final MotionEvent event) {
		LinkedList<Command> pad;
		int cnt;
		
		pad = new LinkedList<Command>();
		if (currentPad != null) {
			cnt = currentPad.process(event, stateevents, pad);
			if (cnt > 0) {
				eventCount += cnt;
				if (service != null) {
					service.send_pad_commands(pad, stateevents);
				}
				if (!disableClicks && currentPad.shouldClick()) {
					playClick();
				}
			}
		}
		
		return true;
	}
	
	private void dumpEvent(MotionEvent event) {
	   String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	      "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	   StringBuilder sb = new StringBuilder(250);
	   int action = event.getAction();
	   int actionCode = action & MotionEvent.ACTION_MASK;
	   sb.append("event ACTION_" ).append(names[actionCode]);
	   if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	         || actionCode == MotionEvent.ACTION_POINTER_UP) {
	      sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	      sb.append(")" );
	   }
	   sb.append("[" );
	   for (int i = 0; i < event.getPointerCount(); i++) {
	      sb.append("#" ).append(i);
	      sb.append("(pid " ).append(event.getPointerId(i));
	      sb.append(")=" ).append((int) event.getX(i));
	      sb.append("," ).append((int) event.getY(i));
	      if (i + 1 < event.getPointerCount())
	         sb.append(";" );
	   }
	   sb.append("]" );
	}
	
	/**
	 * Asks the pad to refill held keys on each tick. Repeated commands are sent but not added to
	 * eventCount.
	 */
	void repeatKeys() {
		LinkedList<Command> pad;
		
		if (!stateevents) {
			pad = new LinkedList<Command>();
			if (currentPad != null && currentPad.repeat(pad)) {
				if (service != null) {
					service.send_pad_commands(pad, stateevents);
				}
			}
		}
	}
	
	public void playClick() {
	    // A volume of -1 plays the effect at the default volume.
	    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, -1f);
	}
	
	 /**
	  * Builds the activity result once. EXTRA_UID carries the caller's EXTRA_SUBJECT,
	  * CATEGORY_INFO is passed through, EXTRA_KEY_EVENT holds start and end times in milliseconds,
	  * EXTRA_SUBJECT the current mode and EXTRA_STREAM the event count.
	  */
	 void saveStats() {
		 Intent gi, i;
		 if (!statsSet) {
			 statsSet = true;
			 gi = getIntent();
			 i = new Intent();
			 i.putExtra(Intent.EXTRA_UID, gi.getStringExtra(Intent.EXTRA_SUBJECT));
			 if (gi.hasExtra(Intent.CATEGORY_INFO)) {
				 i.putExtra(Intent.CATEGORY_INFO, gi.getStringExtra(Intent.CATEGORY_INFO));
			 }
			 i.putExtra(Intent.EXTRA_KEY_EVENT, new long[] {startTime, System.currentTimeMillis()});
			 i.putExtra(Intent.EXTRA_SUBJECT, current);
			 i.putExtra(Intent.EXTRA_STREAM, eventCount);
			 setResult(RESULT_OK, i);
		 }
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean result;

		result = false;
		
		// Only the first back press is handled, not its auto-repeats. Unless the confirm
		// preference (default true) was turned off, a dialog asks first; otherwise stats are saved
		// and the activity finishes. Back returns false, and other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0)) {
			if (preferences.getBoolean(getString(R.string.pref_confirm_controller_dismiss), true)) {
				if (!isFinishing()) {
					showDialog(DIALOG_CONFIRM_BACK);
				}
			}
			else {
				saveStats();
				finish();
			}
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Each reading goes first to the pad, then to the tilt filter, and then to the raw MOT and ORI
	 * streams when they are on.
	 */
	void processSensorEvent(SensorEvent event) {
		Command cmd;
		if (currentPad != null) {
			currentPad.processSensorEvent(event);
		}
		if (currentFilter != null) {
			currentFilter.processSensorEvent(event);
		}
		
		if (sendAcc && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			cmd = new Command();
			cmd.op = "MOT";
			// MOT carries the three accelerometer axes as x, y and z.
			cmd.put("x", new Float(event.values[0]));
			cmd.put("y", new Float(event.values[1]));
			cmd.put("z", new Float(event.values[2]));
			if (service != null) {
				service.send_command(cmd);
			}
		}

		if (sendOri && event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			cmd = new Command();
			cmd.op = "ORI";
			// ORI carries the three gyroscope rates as x, y and z.
			cmd.put("x", new Float(event.values[0]));
			cmd.put("y", new Float(event.values[1]));
			cmd.put("z", new Float(event.values[2]));
			if (service != null) {
				service.send_command(cmd);
			}
		}
	}

	/**
	 * A tilt pad opens the pad dialog. Any other pad opens the filter dialog only while the tilt
	 * filter is active, and does nothing otherwise.
	 */
	void viewPadConfiguration(Pad p) {
		if (ControllerTilt.class.isInstance(p)) {
			if (!isFinishing()) {
				showDialog(DIALOG_TILT_CONFIG);
			}
		}
		else if (SensorFilterTilt.class.isInstance(currentFilter)) {
			if (!isFinishing()) {
				showDialog(DIALOG_FILTER_TILT_CONFIG);
			}
		}
	}

	void viewFilterConfiguration(SensorFilter p) {
		if (SensorFilterTilt.class.isInstance(p)) {
			if (!isFinishing()) {
				showDialog(DIALOG_FILTER_TILT_CONFIG);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_TILT_CONFIG:
    		// The tilt pad and the tilt filter read the same ControllerTilt keys, so they share
    		// one set of settings, with ControllerTilt's defaults.
    		ConfigTilt tiltdlg = new ConfigTilt(this, msgHandler,
    				preferences.getFloat(ControllerTilt.class.getName() + ".deadzone", ControllerTilt.DEFAULT_DEADZONE),
    				preferences.getFloat(ControllerTilt.class.getName() + ".level1", ControllerTilt.DEFAULT_LEVEL1),
    				preferences.getFloat(ControllerTilt.class.getName() + ".level2", ControllerTilt.DEFAULT_LEVEL2));
			dialog = tiltdlg;
			tiltdlg.setOnDismissListener(this);
			break;

		case DIALOG_FILTER_TILT_CONFIG:
    		ConfigTilt configdlg = new ConfigTilt(this, msgHandler,
    				preferences.getFloat(ControllerTilt.class.getName() + ".deadzone", ControllerTilt.DEFAULT_DEADZONE),
    				preferences.getFloat(ControllerTilt.class.getName() + ".level1", ControllerTilt.DEFAULT_LEVEL1),
    				preferences.getFloat(ControllerTilt.class.getName() + ".level2", ControllerTilt.DEFAULT_LEVEL2));
			dialog = configdlg;
			configdlg.setOnDismissListener(this);
			break;

		case DIALOG_CONFIRM_BACK:
			// Yes, No and Never are handled in BackConfirm.onClick.
			BackConfirm im = new BackConfirm(this, msgHandler);
		im.setOnDismissListener(this);
			dialog = im;
			break;
			
		case DIALOG_DISPLAY_DLG:
			CommandDlg showdlg = new CommandDlg(this, msgHandler, dlg);
			dlg = null;
			showdlg.setOnDismissListener(this);
			dialog = showdlg;
			break;
			
		case DIALOG_SKB:
			SkbDlg skbdlg = new SkbDlg(this, msgHandler, skb);
			skb = null;
			skbdlg.setOnDismissListener(this);
			dialog = skbdlg;
			break;
		}
		
		return dialog;
	}
	
   public void onDismiss(DialogInterface dialog) {
	   // Only tilt dialogs matter here. Removing the cached dialog lets the next opening read
	   // fresh preferences. The tilt pad, or the active filter and its pad, then reconfigure after
	   // any values saveTiltConfig stored.
	   if (ConfigTilt.class.isInstance(dialog)) {
		   removeDialog(DIALOG_TILT_CONFIG);
			if (ControllerTilt.class.isInstance(currentPad)) {
				currentPad.reconfigure();
			}
			else if (SensorFilterTilt.class.isInstance(currentFilter)){
				if (currentPad != null) {
					currentPad.reconfigure();
				}
				currentFilter.reconfigure();
			}
	   }
   }
   
   /**
    * Keys are the pad's class name, a dot and the key, such as the ControllerTilt name followed by
    * ".deadzone". A stored float comes back as its string form, and an absent key gives null.
    */
   Object getPadConfig(Pad p, String key) {
	   String prefkey = p.getClass().getName() + "." + key;
	   return preferences.contains(prefkey) ? String.valueOf(preferences.getFloat(prefkey, 0.0F)) : null;
   }

   Object getFilterConfig(SensorFilter p, String key) {
	   // Filters choose their own key prefix through getConfigLabel.
	   String prefkey = p.getConfigLabel() + "." + key;
	   return preferences.contains(prefkey) ? String.valueOf(preferences.getFloat(prefkey, 0.0F)) : null;
   }

	/**
	 * Always writes under ControllerTilt's keys, which both tilt dialogs and the tilt pad read.
	 * commit writes before returning, and an analytics event records the values as strings.
	 */
	void saveTiltConfig(float deadzone, float l1, float l2) {
		SharedPreferences.Editor edit;
		
		edit = preferences.edit();
		edit.putFloat(ControllerTilt.class.getName() + ".deadzone", deadzone);
		edit.putFloat(ControllerTilt.class.getName() + ".level1", l1);
		edit.putFloat(ControllerTilt.class.getName() + ".level2", l2);
		edit.commit();

		JSONObject props = new JSONObject();
		long now = System.currentTimeMillis();
		try {
			props.put("timestamp", now);
			props.put("ht", App.formatDateISO8601(now));
			props.put("dt", App.formatDateISO8601(now));
			props.put("deadzone", String.valueOf(deadzone));
			props.put("level1", String.valueOf(l1));
			props.put("level2", String.valueOf(l2));
		}
		catch (org.json.JSONException jsonerror) {
		}
		((App)getApplication()).track(mMPMetrics, "TiltConfig", props);
	}
	
	void enableTilt() {
		// A tilt pad handles tilt itself, so these calls change nothing while one is shown.
		// Otherwise the accelerometer is turned on, and the filter is created only if none exists,
		// with the pad's settings button shown.
		if (!ControllerTilt.class.isInstance(currentPad)) {
			sensorcontrol.activate(Sensor.TYPE_ACCELEROMETER);
			if (!SensorFilter.class.isInstance(currentFilter)) {
				currentFilter = new SensorFilterTilt(sender);
				if (currentPad != null) {
					currentPad.activateSettingsButton();
				}
			}
			tilt = true;
		}
	}

	void disableTilt() {
		// Reverses enableTilt: the accelerometer stops, the filter is disposed and dropped, and
		// the settings button is hidden.
		if (!ControllerTilt.class.isInstance(currentPad)) {
			tilt = false;
			sensorcontrol.deactivate(Sensor.TYPE_ACCELEROMETER);
			if (currentFilter != null) {
				currentFilter.dispose();
				currentFilter = null;
			}
			if (currentPad != null) {
				currentPad.deactivateSettingsButton();
			}
		}
	}

	public class ConfigTilt extends Dialog implements View.OnClickListener {
		/**
		 * Sizes are in dp. For example, at density 1.5 the landscape size becomes (int)(460 × 1.5
		 * + 0.5) = 690 by (int)(260 × 1.5 + 0.5) = 390 pixels.
		 */
		final float DIMENSIONS_LANDSCAPE[] = { 460, 260 };
		final float DIMENSIONS_PORTRAIT[] = { 280, 420 };
		
		private float deadzone;
		private float l1;
		private float l2;
		private Handler handler;
		private RangeSeekBar rangeSeekBar;
	
		// Constructor
		ConfigTilt(Activity parent, Handler handler, float deadzone, float l1, float l2) {
			super(parent);

			this.handler = handler;
			this.deadzone = deadzone;
			this.l1 = l1;
			this.l2 = l2;
		}
		
		/**
		 * Converts the sliders' 0 to 100 positions into fractions (progress 35 gives 0.35), saves
		 * them and dismisses the dialog, and the dismissal triggers reconfiguration.
		 */
		public void onClick(View v) {
			SeekBar deadzoneBar;
			
			deadzoneBar = (SeekBar)findViewById(R.id.deadzone);
			deadzone = deadzoneBar.getProgress() / 100.0F;

			l1 = rangeSeekBar.getSelectedMinValue().floatValue() / 100.0F;
			l2 = rangeSeekBar.getSelectedMaxValue().floatValue() / 100.0F;
			saveTiltConfig(deadzone, l1, l2);
			
			dismiss();
		}
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Display display;
			float scale;
			float dims[];

			setTitle(R.string.title_tilt_settings);

			display = getWindow().getWindowManager().getDefaultDisplay();
			scale = getContext().getResources().getDisplayMetrics().density;
			// A display narrower than it is tall takes the portrait size.
			dims = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;	

			ViewGroup pg = (ViewGroup)getLayoutInflater().inflate(R.layout.config_tilt, null);
			setContentView(pg, new FrameLayout.LayoutParams((int)(dims[0] * scale + 0.5f), (int)(dims[1] * scale + 0.5f)));
			
		    SeekBar deadzoneBar = (SeekBar)findViewById(R.id.deadzone);
		    deadzoneBar.setProgress((int)(deadzone * 100));
			// The range bar runs from 0 to 100, so a stored level1 of 0.2 starts the lower thumb
			// at 20.
			rangeSeekBar = new RangeSeekBar<Integer>(0, 100, getContext());
			rangeSeekBar.setSelectedMinValue(l1 * 100);
		    rangeSeekBar.setSelectedMaxValue(l2 * 100);
		    // The id lets the rate label below be anchored under the bar with BELOW 1.
		    rangeSeekBar.setId(1);

	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	    	lp.setMargins(0, 15, 0, 5);
	    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	lp.addRule(RelativeLayout.BELOW, R.id.deadzonetext);
	    	pg.addView(rangeSeekBar, lp);
		     
	    	lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
	    	lp.setMargins(0, 5, 0, 5);
	    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	lp.addRule(RelativeLayout.BELOW, 1);
	   		pg.findViewById(R.id.tiltratelabel).setLayoutParams(lp);

			((Button)findViewById(R.id.ok)).setOnClickListener(this);
		}
	}
	
	/**
	 * Collects one line of text and, on OK, sends it as a KEY command. A "numbers" restriction
	 * switches the field to digits.
	 */
	public class SkbDlg extends Dialog implements View.OnClickListener {
		private Handler handler;
		private String restrictions;
	
		public SkbDlg(Activity parent, Handler h, HashMap<String, Object> init) {
			super(parent, R.style.DlgDialog);
			handler = h;
			
			restrictions = null;
			if (init != null && init.containsKey("restrictions")) {
				restrictions = String.valueOf(init.get("restrictions"));
			}
        }
		
		public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
  
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		
            getWindow().getWindowManager().getDefaultDisplay();

            View pg = getLayoutInflater().inflate(R.layout.skb, null);
            setContentView(pg, new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

			((Button)findViewById(R.id.ok)).setOnClickListener(this);
			EditText tv = (EditText)findViewById(R.id.input);
			
			if ("numbers".equals(restrictions)) {
				 // Numeric input replaces the text class; ORing the classes would give the phone class.
				 tv.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			
			// Focus goes to the field so typing can start without a tap.
			tv.requestFocus();
        }

		public void onClick(View v) {
			sendInput();
			dismiss();
		}
		
		void sendInput() {
			Message m;
			Command cmd = new Command();
			cmd.op = "KEY";
			cmd.put("value", ((EditText)findViewById(R.id.input)).getText().toString());

			m = Message.obtain();
			m.what = 51;
			m.obj = cmd;
			// Posting through the handler runs the send on the main thread after the click
			// returns, where message 51 reads the current service.
			handler.sendMessageDelayed(m, 1L);
		}
	}
	
	/**
	 * Shows a title and body sent by the service. The payload must hold key, body and title, and a
	 * missing one throws in the constructor.
	 */
	public class CommandDlg extends Dialog implements View.OnClickListener {
		private Handler handler;
		private String body;
		private String title;
		private String key;
	
		public CommandDlg(Activity parent, Handler h, HashMap<String, Object> init) {
			super(parent, R.style.DlgDialog);
			handler = h;
			
			key = init.get("key").toString();
			body = init.get("body").toString();
			title = init.get("title").toString();
        }
		
		public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
  
            getWindow().getWindowManager().getDefaultDisplay();

            View pg = getLayoutInflater().inflate(R.layout.displaydlg, null);
            setContentView(pg, new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

            setTitle(title);
            ((TextView)findViewById(R.id.textlayout)).setText(body);
			((Button)findViewById(R.id.cancel)).setOnClickListener(this);
        }

		public void onClick(View v) {
			Command cmd;
			Message m;
			
			// Only the cancel button reports back, sending DLG with the key and cancel true; any
			// click dismisses.
			if (v == findViewById(R.id.cancel)) {
				cmd = new Command();
				cmd.op = "DLG";
				cmd.put("key", key);
				cmd.put("cancel", true);

				m = Message.obtain();
				m.what = 51;
				m.obj = cmd;
				handler.sendMessageDelayed(m, 1L);
			}
			dismiss();
		}
	}
	
	public class BackConfirm extends Dialog implements View.OnClickListener {
		private Handler handler;
	
		public BackConfirm(Activity parent, Handler h) {
			super(parent);

			handler = h;
        }
		
		public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
  
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		
            getWindow().getWindowManager().getDefaultDisplay();

            View pg = getLayoutInflater().inflate(R.layout.backconfirm, null);
            setContentView(pg, new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));

			((Button)findViewById(R.id.yes)).setOnClickListener(this);
			((Button)findViewById(R.id.no)).setOnClickListener(this);
			((Button)findViewById(R.id.never)).setOnClickListener(this);
        }

		/**
		 * Yes finishes, Never finishes and stops asking, and any other button only dismisses.
		 */
		public void onClick(View v) {
			if (v == findViewById(R.id.yes)) {
				close(false);
			}
			else if (v == findViewById(R.id.never)) {
				close(true);
			}

			dismiss();
		}
	}
	
	/**
	 * Stats are saved before finish so the result is set.
	 */
	void close(boolean markpref) {
		saveStats();
		finish();
		if (markpref) {
			markDismissConfirmNever();
		}
	}
	
	void markDismissConfirmNever() {
		SharedPreferences.Editor edit;
		
		edit = preferences.edit();
		edit.putBoolean(getString(R.string.pref_confirm_controller_dismiss), false);
		edit.commit();
		
		Toast.makeText(this, getString(R.string.message_never_confirm_back), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Contract for a controller screen. render draws into the layout and reports success, process
	 * turns touches into commands and returns their count, and repeat refills held keys.
	 * requireSensor is consulted when sensors open, and timerCallback answers sender timers.
	 */
	public static interface Pad {
		public int ID_START = 1;
		public int ID_SELECT = 2;
		public int ID_PAD = 3;
		public int ID_A = 4;
		public int ID_B = 5;
		public int ID_C = 6;
		public int ID_X = 7;
		public int ID_Y = 8;
		public int ID_MOT = 9;
		public int ID_DRAG = 10;

		int process(MotionEvent e, boolean state, LinkedList<Command> cmd);
		boolean render(RelativeLayout p, int width, int height, JSONArray options);
		boolean shouldClick();
		boolean requireSensor(int sensor);
		void processSensorEvent(SensorEvent event);
		boolean ready();
		void timerCallback(int type, int seq);
		void setSize(int width, int height);
		void dispose();
		void activateSettingsButton();
		void deactivateSettingsButton();
		void reconfigure();
		void reset();
		boolean repeat(LinkedList<Command> cmd);
	}
	
	/**
	 * Processes sensor readings alongside the pad. getConfigLabel gives the prefix of its
	 * preference keys.
	 */
	public static interface SensorFilter {

		void processSensorEvent(SensorEvent event);
		void timerCallback(int type, int seq);
		void reset();
		void dispose();
		void reconfigure();
		String getConfigLabel();
		boolean requireSensor(int sensor);
	}
	
	/**
	 * Callbacks that pads and filters use to send commands, run timers, read settings and load
	 * resources without holding the activity.
	 */
	public static interface CommandSender {
		
		void log_event(String event, JSONObject eventProperties);
		void send(Command cmd);
		void send(List<Command> lst);
		void startTimer(int id, int seq, long interval, Pad pad);
		void startTimer(int id, int seq, long interval, SensorFilter filter);
		void cancelTimer(int id);
		void configure(Pad pad);
		Object getConfig(Pad pad, String key);
		Object getConfig(SensorFilter filter, String key);
		void click();
		InputStream loadRawResource(int id);
		URLConnection loadRemoteResource(String src);
	}

	void performBind() {
		connection = new NetworkServiceConnectionImpl(msgHandler);
	    Intent svc = new Intent(this, NetworkService.class);
	    // Flags 0 do not create the service; the connection forms once the service is already
	    // running.
	    bindService(svc, connection, 0);	    
	}
	
	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
	}
	
	void processIntent(Intent n) {
	    int msgtype;
	    
	    // A missing code reads as 0. Codes 13, 38 and 49 finish the activity, and any other code
	    // is ignored.
	    msgtype = n.getIntExtra(Intent.EXTRA_INTENT, 0);
	    
		switch (msgtype) {
			case 13:
				finish();
				break;
			case 38:
				finish();
				break;
			case 49:
				finish();
				break;
		}         	
	}
	
	void initTTS() {
		// Resets speech state so the next message 48 creates a new engine.
		mTts = null;
		canTTS = true;
		inTTS = false;
		usingTTS = false;
	}

	public void onUtteranceCompleted(String uttId) {
		// Cancels every pending speech retry and marks the engine idle.
		msgHandler.removeMessages(48);
		usingTTS = false;
		inTTS = false;
	}
	
	public void onInit(int status) {
		// On success the engine speaks US English at 0.75 rate and pitch. Missing language data or
		// a failed start disables speech until initTTS runs again in onStop.
		if (status == TextToSpeech.SUCCESS) {
			int result = mTts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				mTts.shutdown();
				mTts = null;
				canTTS = false;
			}
			else {
				mTts.setSpeechRate(0.75f);
				mTts.setPitch(0.75f);
				mTts.setOnUtteranceCompletedListener(this);
			}
		}
		else {
			mTts = null;
			canTTS = false;
		}
	}
	
}
