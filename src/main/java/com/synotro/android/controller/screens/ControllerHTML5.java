/*
 * Hosts a controller screen written in HTML inside a WebView and turns page gestures into Command
 * messages for a Controller.CommandSender. render loads the supplied HTML against a base URL on a
 * local ServeHttp gateway, which this same object serves. When the page finishes loading, the
 * events.js script is injected; its onload runs the page setup and calls core.ready(), which sets
 * the shared ready flag and sends a "ready" EVENT carrying the screen size. bind, update and
 * select hop onto the WebView's thread and retry every 500 ms until ready is true, then run script
 * built from their parameters. Page callbacks come back through the ScriptInterface registered as
 * "core", or through per-binding objects looked up by handle, and each callback sends an EVENT or
 * NOTIFY command.
 */
package com.synotro.android.controller.screens;

import android.graphics.drawable.Drawable;
import android.hardware.SensorEvent;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.synotro.android.controller.Command;
import com.synotro.android.controller.Controller;
import com.synotro.android.controller.NetworkService;
import com.synotro.android.controller.R;
import com.synotro.android.controller.ServeHttp;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Serves two roles: a Controller.Pad that draws the screen and reports events, and the
 * ServeHttp.Handler for its own loopback gateway, so page requests end up in serve below. render
 * must have created display before bind, update, select or unbind are called, because they all use
 * it directly.
 */
public class ControllerHTML5 implements Controller.Pad, ServeHttp.Handler
{
    /**
     * The contract page script sees as the global "core". Android WebView calls such methods on
     * its own bridge thread, so the implementation posts back to display before it touches fields
     * or sends commands.
     */
    public interface ScriptInterface
    {
        public void notify(String key);
        public void ready();
        public void returnResult(String key, String info);
        /**
         * Returns the per-binding object stored under a "bind_N" handle, which lets page handlers
         * call core.find('bind_3').click() and similar.
         */
        public Object find(String handle);
    }
    
    /**
     * Each binding object remembers its handle so unbind can drop the handles entry and delete the
     * window global of the same name.
     */
    private interface EventInterface
    {
        public String getHandle();
    }
    
    /**
     * Each sub-interface has exactly the one method that the script installed by the private bind
     * calls for its gesture.
     */
    private interface ClickInterface extends EventInterface
    {
        public void click();
    }
    private interface TapInterface extends EventInterface
    {
        public void tap();
    }
    private interface SingleTapInterface extends EventInterface
    {
        public void singleTap();
    }
    private interface DoubleTapInterface extends EventInterface
    {
        public void doubleTap();
    }
    private interface LongTapInterface extends EventInterface
    {
        public void longTap();
    }
    private interface TouchStartInterface extends EventInterface
    {
        public void touchStart();
    }
    private interface TouchEndInterface extends EventInterface
    {
        public void touchEnd();
    }
    private interface TouchMoveInterface extends EventInterface
    {
        public void touchMove();
    }
    /**
     * Shared by all five swipe gestures; the gesture name captured at bind time tells them apart.
     */
    private interface SwipeInterface extends EventInterface
    {
        public void swiped();
    }
    
    private final static String TAG = "SynoTro.HTML5Controller";
    private Controller.CommandSender sender;
    private WebView display;
    /**
     * Set to true only by core.ready, after events.js has loaded and the page setup has run;
     * render and reset clear it. perform_update, perform_select and the private bind keep
     * rescheduling themselves while it is false.
     */
    private boolean ready;
    private boolean shouldClick;
    /**
     * Maps image names to remote resource identifiers. It is replaced on every render and read
     * both by the preload script and by serve for /images/ requests.
     */
    private JSONObject images;
    private ScriptInterface scriptInterface = new ScriptInterface(){

        @Override
        public void ready() 
        {
            // Posting moves the work off the bridge thread onto display's thread, where the other
            // state changes happen.
            display.postDelayed(new Runnable()
            {
                @Override
                public void run() 
                {
                    // Set before the event is sent, so binds and updates that are waiting and
                    // retry on their next 500 ms tick find the page usable.
                    ready = true;
                    
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "ready");
                    cmd.put("key",  "screen");
                    
                    // params is a one-element array, for example [{"width":800,"height":480}],
                    // using the latest size from render or setSize.
                    JSONArray js = new JSONArray();
                    JSONObject obj = new JSONObject();
                    obj.put("width", width);
                    obj.put("height", height);
                    js.add(obj);
                    cmd.put("params", js);
                    sender.send(cmd);
                }}, 10);
        }
        
        @Override
        public Object find(String handle) 
        {
            return handles.get(handle);
        }
        
        @Override
        public void returnResult(final String key, final String info) 
        {
            // info is the text produced by JSON.stringify in perform_select's script. Parsing it
            // here turns, for example, an offset into a JSON object such as {"top":10,"left":20}.
            final Object obj = JSONValue.parse(info);
            
            display.postDelayed(new Runnable()
            {
                @Override
                public void run() 
                {
                    // Sends a NOTIFY "detail" command whose key is the one select was given and
                    // whose params is [parsed value]. This lets the requester match the answer to
                    // its query.
                    final Command cmd = new Command();
                    cmd.op     = "NOTIFY";
                    cmd.put("event", "detail");
                    cmd.put("key",  key);
                    JSONArray js = new JSONArray();
                    js.add(obj);
                    cmd.put("params", js);
                    sender.send(cmd);
                }}, 1);
        }

        @Override
        public void notify(final String key) 
        {
            // Used as the completion callback of animations built in perform_update; it carries
            // only the key, with no params.
            display.postDelayed(new Runnable()
            {
                @Override
                public void run() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "NOTIFY";
                    cmd.put("event", "detail");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }}, 1);
        }};
    
    // Save button state values    
    private HashMap<String, Boolean> button_states = new HashMap<String, Boolean>(6);
    /**
     * repeat reads only its size, to decide whether anything is held down.
     */
    private HashMap<Integer, String[]> touch_states = new HashMap<Integer, String[]>(6);
    /**
     * Drawables whose callbacks reset detaches before clearing the map.
     */
    private HashMap<String, Drawable> bitmaps = new HashMap<String, Drawable>(20);
    
    // Just keep track of bindings by event name and key, so they can be removed
    private HashMap<String, EventInterface> bindings = new HashMap<String, EventInterface>(30);
    
    // Keep track of event interfaces by handle
    private HashMap<String, EventInterface> handles = new HashMap<String, EventInterface>(30);
    /**
     * Pre-incremented in the public bind, so the first handle is "bind_1". A number is used up
     * even when the event name is not recognised.
     */
    private int handleCount;
    
    // Save width and height for resize
    private int width;
    private int height;    
    
    /**
     * Only ever cleared here, by the constructor and by reconfigure.
     */
    private boolean configuring;
    /**
     * Loopback HTTP server that answers the WebView's relative requests. It stays null if
     * construction or start threw.
     */
    private ServeHttp gateway;
    
    /**
     * Marks the page as not ready, releases every held button through cancelKeys, and detaches
     * drawable callbacks. bindings, handles and the WebView itself are left in place.
     */
    @SuppressWarnings("deprecation")
    public void reset()
    {
        ready = false;
        cancelKeys();
        
        Iterator<String> sIter = bitmaps.keySet().iterator();
        
        while( sIter.hasNext() )
        {
            Drawable b = bitmaps.get( sIter.next() );
            // setCallback(null) detaches each Drawable from whatever it would invalidate before
            // the map forgets it.
            if( b != null ) b.setCallback(null);
        }
        bitmaps.clear();
    }
    
    /**
     * Keeps the command sender and starts the gateway on the loopback interface at
     * NetworkService.RESOURCE_PORT, with this object as handler.
     */
    public ControllerHTML5( Controller.CommandSender core ) 
    { 
        sender = core;
        this.configuring = false;        
        
        try
        {
            gateway = new ServeHttp(NetworkService.RESOURCE_PORT, this, "127.0.0.1");
            gateway.start();
        }
        catch( Exception e ){}
    }
    
    /**
     * Returns false unless options[0] is a JSON object holding "src". On success it stores the
     * size, creates the WebView on first use, loads src and logs the options. Example: options
     * [{"src":"<html>…</html>","images":{"logo":"…"}}] returns true and sets images to the inner
     * map.
     */
    public boolean render( RelativeLayout v, int w, int h, JSONArray options)
    {
        boolean ret = true;
        
        width = w;
        height = h;
        
        if( options != null && !options.isEmpty() && JSONObject.class.isInstance(options.get(0)) )
        {
            JSONObject bits = (JSONObject)options.get(0);
            
            if( bits.containsKey("src") )
            {
                // An "images" value that is not a JSON object leaves images null, so the page gets
                // no preload and every /images/ request is unanswered.
                if( bits.containsKey("images") && JSONObject.class.isInstance(bits.get("images")) )
                {
                    images = (JSONObject) bits.get("images");
                }
                else
                {
                    images = null;
                }
                
                // The WebView is created once and reused. Later renders only reload content, so
                // "clearcache" and the listeners below apply only on the first call.
                if( display == null )
                {
                    display = new WebView( v.getContext() );
                    
                    // Only the presence of the "clearcache" key matters; its value is ignored.
                    if( bits.containsKey("clearcache") ) display.clearCache(true);
                    display.getSettings().setJavaScriptEnabled(true);
                    display.getSettings().setSupportZoom(false);
                    // Exposes scriptInterface as the page global "core", which the injected
                    // scripts call for ready, notify, returnResult and find.
                    display.addJavascriptInterface(scriptInterface, "core");
                    display.setHorizontalScrollBarEnabled(false);
                    display.setVerticalScrollBarEnabled(false);
                    
                    display.setWebChromeClient(new WebChromeClient() 
                    {
                        public void onConsoleMessage(String message, int lineNumber, String sourceID) 
                        {
                            Log.d(TAG, message + " -- From line " + lineNumber + " of " + sourceID);
                        }                                
                    });
                    
                    // Returning true from shouldOverrideUrlLoading stops the WebView from
                    // following link navigations, so the controller page stays loaded.
                    display.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean  shouldOverrideUrlLoading(WebView  view, String  url)
                        {
                            return true;
                        }
                        
                        @Override
                        public void onLoadResource(WebView view, String url)
                        {
                        }
                        
                        @Override
                        public void onPageFinished(WebView view, String url)
                        {
                            // Loads events.js by relative URL through the gateway. Its onload runs
                            // wpsetup on body, preloads the image map (embedded as JSON inside
                            // single quotes), calls core.ready(), then the page's own wp_init if
                            // it defines one. The order matters: core.ready comes after setup, so
                            // queued binds run against a prepared page.
                            if( images != null )
                                view.loadUrl("javascript:(function() { var myscript = document.createElement('script'); myscript.src = 'controllercache/events.js'; myscript.onload = function(){ $('body').wpsetup(); $('body').wp_preload('"+images.toJSONString()+"'); core.ready(); if('wp_init' in window) window.wp_init(); }; document.body.appendChild(myscript); })()");
                            else
                                view.loadUrl("javascript:(function() { var myscript = document.createElement('script'); myscript.src = 'controllercache/events.js'; myscript.onload = function(){ $('body').wpsetup(); core.ready(); if('wp_init' in window) window.wp_init(); }; document.body.appendChild(myscript); })()");
                        }
                        
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                        {
                        }                
                    });
                    
                    // The WebView fills the parent, is centred and has no margins, and the
                    // parent's padding is zeroed so the page covers the whole area.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.setMargins(0, 0, 0, 0);
                    lp.addRule( RelativeLayout.CENTER_IN_PARENT );
                    v.setPadding(0, 0, 0, 0);
                    v.addView(display, lp);
                }

                // Cleared before loading, so any bind or update issued from now on waits for the
                // new page's core.ready rather than touching the old one.
                ready = false;
                
                String src;
                
                src = bits.get("src").toString();
                
                // The base URL points at the local gateway, so relative references such as
                // controllercache/events.js and images/<name> are answered by serve.
                display.loadDataWithBaseURL("http://127.0.0.1:40000/", src, "text/html", null, null);
                
                // Copies every option entry, src included, into an org.json object for log_event.
                // Entries that org.json rejects are skipped one by one.
                org.json.JSONObject props = new org.json.JSONObject();
                Object s;
                
                Iterator i = bits.keySet().iterator();
                
                while( i.hasNext() ) 
                {
                    s = i.next();
                    try
                    {
                        props.put(s.toString(), bits.get(s));
                    }
                    catch( Exception e ){}
                }
                sender.log_event("Html5Controller", props);
            }
            else
            {
                ret = false;
            }
        }
        else
        {
            ret = false;
        }
        
        return ret;
    }
     
    /**
     * Always returns 0 without touching cmds; touch input arrives through page script instead.
     */
    public int process( MotionEvent e, boolean stateevents, LinkedList<Command> cmds )
    {
        return 0;
    }
    
    public void setSize( int w, int h )
    {
        width = w;
        height = h;
    }
    
    /**
     * Uses strict comparisons, so a point on an edge is outside: with x1=0 and x2=100, x=0 and
     * x=100 both give false and x=50 gives true.
     */
    boolean inBox( float x, float y, float x1, float x2, float y1, float y2 )
    {
        return (x > x1) && (x < x2) && (y > y1) && (y < y2 );
    }
    
    String[] locatePress( float x, float y )
    {
        return null;
    }
    
    /**
     * When touch_states is non-empty, adds one Command per key in button_states, with that key as
     * "value", and returns true. Otherwise it returns false and adds nothing.
     */
    public boolean repeat(LinkedList<Command> cmds)
    {
        int size = touch_states.size();
        if( size > 0 )
        {
            Iterator<String> i = button_states.keySet().iterator();
            while( i.hasNext() )
            {
                final Command cmd = new Command();
                cmd.put("value", i.next());
                cmds.add(cmd);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean shouldClick() 
    {
        return shouldClick;
    }
    

    /**
     * Releases held buttons and drawables through reset before sender is dropped, because
     * cancelKeys still needs sender. It then stops the gateway if it was started.
     */
    public void dispose() 
    {
        reset();
        sender = null;
        
        if( gateway != null )
        {
            gateway.shutdown();
        }
    }
    public void processSensorEvent(SensorEvent e) 
    {
    }

    public boolean requireSensor(int sensorType) 
    {
        return false;
    }

    public void timerCallback(int type, int seq) 
    {
    }

    public void reconfigure() 
    {
        configuring = false;
    }

    @Override
    public void deactivateSettingsButton() {

    }

    @Override
    public void activateSettingsButton() {

    }
    
    /**
     * Sends a PAD "released" command for every button in button_states, then clears the map so a
     * second call sends nothing. An empty map sends nothing.
     */
    void cancelKeys()
    {        
        if( button_states.size() != 0 )
        {
            Iterator<String> i = button_states.keySet().iterator();
            String b;
            Command cmd;
            while( i.hasNext() )
            {
                b = i.next();
                cmd = new Command();
                cmd.op = "PAD";
                cmd.put("value", b);
                cmd.put("state", "released");
                sender.send(cmd);
            }
            button_states.clear();
        }
    }


    /**
     * Handles every gateway request. events.js comes from the app's raw resources. An
     * /images/<name> request is looked up in images, and the resource it maps to is streamed back
     * as image/png. Any other path, or an unknown image name, returns null.
     */
    public ServeHttp.Response serve(String uri, String method, Properties header, Properties parms ) 
    {
        ServeHttp.Response res = null;
        
        if( uri.equals("/controllercache/events.js") )
        {
            res = gateway.new Response("200 OK", "application/javascript", sender.loadRawResource(R.raw.events));
        }
        else if( uri.startsWith("/images/") )
        {
            // substring(8) strips the 8-character "/images/" prefix: "/images/logo" gives "logo",
            // which must be a key of images.
            String file = uri.substring(8);
            
            if( images != null && images.containsKey(file) )
            {
                file = String.valueOf(images.get(file));
            }
            else
            {
                return res;
            }
            
            // The mapped value, not the requested name, is what loadRemoteResource receives.
            URLConnection conn = sender.loadRemoteResource(file);
            
            if( conn != null )
            {
                try 
                {
                    // The response streams from the connection and uses its reported content
                    // length. If opening the stream throws, res stays null.
                    res = gateway.new Response("200 OK", "image/png", conn.getInputStream(), conn.getContentLength());
                } 
                catch (Exception e) 
                {
                }
            }
        }
        
        return res;
    }

    public boolean ready() 
    {
        return ready;
    }
    
    /**
     * Needs name, selector and key, and does nothing if any is missing. It assigns the handle at
     * once on the calling thread, then posts the private bind to display's thread with the same
     * arguments. Names outside the listed gestures use up a handle but bind nothing.
     */
    public void bind( HashMap<String, Object> params )
    {
        if( params.containsKey("name") && params.containsKey("selector") && params.containsKey("key") )
        {
            String name = params.get("name").toString();
            final String sel = params.get("selector").toString();
            final String key = params.get("key").toString();

            final String handle = "bind_"+String.valueOf(++handleCount);
            
            if     ( "click".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("click", sel, key, handle);
                    }}, 1);
            }
            else if( "tap".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("tap", sel, key, handle);
                    }}, 1);
            }
            else if( "singletap".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("singletap", sel, key, handle);
                    }}, 1);
            }
            else if( "doubletap".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("doubletap", sel, key, handle);
                    }}, 1);
            }
            else if( "longtap".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("longtap", sel, key, handle);
                    }}, 1);
            }
            else if( "touchstart".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("touchstart", sel, key, handle);
                    }}, 1);
            }
            else if( "touchend".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("touchend", sel, key, handle);
                    }}, 1);
            }
            else if( "touchmove".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("touchmove", sel, key, handle);
                    }}, 1);
            }
            else if( "swipeleft".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("swipeleft", sel, key, handle);
                    }}, 1);
            }
            else if( "swiperight".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("swiperight", sel, key, handle);
                    }}, 1);
            }
            else if( "swipeup".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("swipeup", sel, key, handle);
                    }}, 1);
            }
            else if( "swipedown".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("swipedown", sel, key, handle);
                    }}, 1);
            }
            else if( "swipe".equals(name) )
            {
                display.postDelayed(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        bind("swipe", sel, key, handle);
                    }}, 1);
            }                        
        }
    }
    
    /**
     * Reschedules itself every 500 ms until ready is true. It then stores the binding object under
     * both "name/key" and its handle, exposes it to the page as a global named by the handle, and
     * installs a page handler that calls core.find(handle) and that object's method. The result is
     * an EVENT command carrying the name and key.
     */
    private void bind(final String name, final String sel, final String key, final String handle)
    {
        if( !ready )
        {
            display.postDelayed(new Runnable()
            {
                @Override
                public void run() 
                {
                    bind(name, sel, key, handle);
                }}, 500);
            return;
        }
        // Matches the key unbind rebuilds from its own name and key parameters.
        String binding = name+"/"+key;
            
        if     ( "click".equals(name) )
        {
            ClickInterface click = new ClickInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void click() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "click");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, click);
            handles.put(handle, click);
            
            display.addJavascriptInterface(click, handle);
            
            // The selector is escaped before it goes inside single quotes in the generated script.
            String s = JSONObject.escape(sel);
            // For sel "#fire" and handle "bind_3" this runs $('#fire').on('click', function(){
            // core.find('bind_3').click(); }).
            display.loadUrl("javascript:(function() { $('"+s+"').on('click', function(){ core.find('"+handle+"').click(); }); })()");
        }
        else if( "tap".equals(name) )
        {
            TapInterface tap = new TapInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void tap() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "tap");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            display.loadUrl("javascript:(function() { $('"+s+"').on('tap', function(){ core.find('"+handle+"').tap(); }); })()");
        }
        else if( "singletap".equals(name) )
        {
            SingleTapInterface tap = new SingleTapInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void singleTap() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "singletap");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            // The page event name is camel-cased (singleTap), while the binding name and the EVENT
            // name stay lower-case (singletap).
            display.loadUrl("javascript:(function() { $('"+s+"').on('singleTap', function(){ core.find('"+handle+"').singleTap(); }); })()");
        }
        else if( "doubletap".equals(name) )
        {
            DoubleTapInterface tap = new DoubleTapInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void doubleTap() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "doubletap");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            display.loadUrl("javascript:(function() { $('"+s+"').on('doubleTap', function(){ core.find('"+handle+"').doubleTap(); }); })()");
        }
        else if( "longtap".equals(name) )
        {
            LongTapInterface tap = new LongTapInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void longTap() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "longtap");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            display.loadUrl("javascript:(function() { $('"+s+"').on('longTap', function(){ core.find('"+handle+"').longTap(); }); })()");
        }
        else if( "touchstart".equals(name) )
        {
            TouchStartInterface tap = new TouchStartInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void touchStart() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "touchstart");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            display.loadUrl("javascript:(function() { $('"+s+"').on('touchstart', function(){ core.find('"+handle+"').touchStart(); }); })()");
        }
        else if( "touchend".equals(name) )
        {
            TouchEndInterface tap = new TouchEndInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void touchEnd() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "touchend");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            display.loadUrl("javascript:(function() { $('"+s+"').on('touchend', function(){ core.find('"+handle+"').touchEnd(); }); })()");
        }
        else if( "touchmove".equals(name) )
        {
            TouchMoveInterface tap = new TouchMoveInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void touchMove() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", "touchmove");
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            display.loadUrl("javascript:(function() { $('"+s+"').on('touchmove', function(){ core.find('"+handle+"').touchMove(); }); })()");
        }
        else if( "swipeleft".equals(name) || "swiperight".equals(name) || "swipeup".equals(name) || "swipedown".equals(name) || "swipe".equals(name) ) 
        {
            // One implementation serves every swipe name. swiped() sends the original name, so a
            // "swipeleft" binding reports name "swipeleft".
            SwipeInterface tap = new SwipeInterface() 
            {
                @Override
                public String getHandle() 
                {
                    return handle;
                }

                @Override
                public void swiped() 
                {
                    final Command cmd = new Command();
                    cmd.op     = "EVENT";
                    cmd.put("name", name);
                    cmd.put("key",  key);
                    sender.send(cmd);
                }};
            bindings.put(binding, tap);
            handles.put(handle, tap);
            
            display.addJavascriptInterface(tap, handle);
            
            String s = JSONObject.escape(sel);
            // Maps the lower-case name to the page event: "swipeleft" becomes "swipeLeft". Plain
            // "swipe" keeps the default.
            String sAction = "swipe";
            
            if     ( "swipeleft".equals(name) )  sAction = "swipeLeft";
            else if( "swiperight".equals(name) ) sAction = "swipeRight"; 
            else if( "swipeup".equals(name) )    sAction = "swipeUp";
            else if( "swipedown".equals(name) )  sAction = "swipeDown";
            
            display.loadUrl("javascript:(function() { $('"+s+"').on('"+sAction+"', function(){ core.find('"+handle+"').swiped(); }); })()");
        }
    }
    
    /**
     * Rebuilds "name/key" to find the binding. If it exists, the binding is removed from both maps
     * and the page runs off() for the gesture and deletes the window global named by the handle.
     * Unlike bind, this runs straight away, without waiting for ready.
     */
    public void unbind( HashMap<String, Object> params )
    {
        if( params.containsKey("name") && params.containsKey("selector") && params.containsKey("key") )
        {
            String name = params.get("name").toString();
            String sel = JSONObject.escape(params.get("selector").toString());
            String binding = name+"/"+params.get("key").toString();

            if     ( "click".equals(name) )
            {
                // The cast matches because bind stores only a ClickInterface under a "click/…"
                // key. Each other branch likewise relies on its own name.
                ClickInterface ci = (ClickInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('click', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "tap".equals(name) )
            {
                TapInterface ci = (TapInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('tap', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "singletap".equals(name) )
            {
                SingleTapInterface ci = (SingleTapInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('singleTap', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "doubletap".equals(name) )
            {
                DoubleTapInterface ci = (DoubleTapInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('doubleTap', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "longtap".equals(name) )
            {
                LongTapInterface ci = (LongTapInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('longTap', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "touchstart".equals(name) )
            {
                TouchStartInterface ci = (TouchStartInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('touchstart', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "touchmove".equals(name) )
            {
                TouchMoveInterface ci = (TouchMoveInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('touchmove', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "touchend".equals(name) )
            {
                TouchEndInterface ci = (TouchEndInterface)bindings.remove(binding);
                
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('touchend', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "swipeleft".equals(name) )
            {
                SwipeInterface ci = (SwipeInterface)bindings.remove(binding);
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('swipeLeft', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "swiperight".equals(name) )
            {
                SwipeInterface ci = (SwipeInterface)bindings.remove(binding);
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('swipeRight', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "swipeup".equals(name) )
            {
                SwipeInterface ci = (SwipeInterface)bindings.remove(binding);
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('swipeUp', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "swipedown".equals(name) )
            {
                SwipeInterface ci = (SwipeInterface)bindings.remove(binding);
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('swipeDown', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
            else if( "swipe".equals(name) )
            {
                SwipeInterface ci = (SwipeInterface)bindings.remove(binding);
                if( ci != null  )
                {
                    handles.remove(ci.getHandle());
                    display.loadUrl("javascript:(function() { $('"+sel+"').off('swipe', "+ci.getHandle()+".click); delete window."+ci.getHandle()+"; })()");
                }
            }
        }
    }
    
    /**
     * Needs action and selector. source, name and value are optional and stay null when absent.
     * The selector is escaped here, and the work is posted to display's thread as perform_update.
     */
    public void update( HashMap<String, Object> params )
    {
        if( params.containsKey("action") && params.containsKey("selector") )
        {
            final String sel = JSONObject.escape(params.get("selector").toString());
            final String action = params.get("action").toString();
            String source = null;
            String name = null;
            Object value = null;
            
            if( params.containsKey("source")) source = String.valueOf( params.get("source") );
            if( params.containsKey("name")) name = String.valueOf( params.get("name") );
            if( params.containsKey("value")) value = params.get("value");
            
            final String s = source;
            final String s1 = name;
            final Object v = value;
            
            display.postDelayed(new Runnable()
            {
                @Override
                public void run() 
                {
                    perform_update(action, sel, s, s1, v);
                }}, 1);
        }
    }
    
    /**
     * Waits, 500 ms at a time, for ready, then turns the action into page script run on the
     * escaped selector. Unknown actions, and actions whose required source, name or value are
     * missing, do nothing.
     */
    void perform_update( final String action, final String sel, final String source, final String name, final Object value )
    {
        if( !ready )
        {
            display.postDelayed(new Runnable()
            {
                @Override
                public void run() 
                {
                    perform_update(action, sel, source, name, value);
                }}, 500);
            return;
        }
        
        if     ( "show".equals(action) )
        {
            display.loadUrl("javascript:(function() { $('"+sel+"').show(); })()");
        }
        else if ( "hide".equals(action) )
        {
            display.loadUrl("javascript:(function() { $('"+sel+"').hide(); })()");
        }
        else if ( "remove".equals(action) )
        {
            // Empties the matched elements before removing them.
            display.loadUrl("javascript:(function() { $('"+sel+"').empty().remove(); })()");
        }
        else if ( "exec".equals(action) && source != null )
        {
            // Calls window[source](selector) only if the page defines it as a function; otherwise
            // nothing happens.
            display.loadUrl("javascript:(function(){ var t = typeof window."+source+"; if(t == 'function') window."+source+"('"+sel+"'); })()");
        }
        else if ( "change".equals(action) && source != null )
        {
            // source is escaped for a JavaScript string and its single quotes get backslashes. It
            // then replaces the elements' content, and wpsetup runs again on the new markup.
            display.loadUrl("javascript:(function() { $('"+sel+"').empty().html('"+JSONObject.escape(source).replace("'", "\\'")+"'); $('"+sel+"').wpsetup(); })()");
        }
        else if ( "animate".equals(action) && source != null && value != null )
        {
            // source is JSON text, so the string "slideup" arrives as "\"slideup\"" and
            // JSONValue.parse turns it back into the plain word. value must then be a JSON object
            // of slide options.
            if     ( "slideup".equals( JSONValue.parse( source ) ) )
            {
                JSONObject obj = (JSONObject)value;
                // The direction is written into the caller's value object itself before it is
                // serialised into the script.
                obj.put("direction", "up");
                // When the slide finishes, the page calls core.notify(name), which sends NOTIFY
                // "detail" with that key.
                display.loadUrl("javascript:(function() { $('"+sel+"').slide(JSON.parse('"+obj.toString()+"'), function(){ core.notify('"+name+"'); }); })()");
            }
            else if( "slidedown".equals( JSONValue.parse( source ) ) )
            {
                JSONObject obj = (JSONObject)value;
                obj.put("direction", "down");
                display.loadUrl("javascript:(function() { $('"+sel+"').slide(JSON.parse('"+obj.toString()+"'), function(){ core.notify('"+name+"'); }); })()");
            }
            else if( "slideright".equals( JSONValue.parse( source ) ) )
            {
                JSONObject obj = (JSONObject)value;
                obj.put("direction", "right");
                display.loadUrl("javascript:(function() { $('"+sel+"').slide(JSON.parse('"+obj.toString()+"'), function(){ core.notify('"+name+"'); }); })()");
            }
            else if( "slideleft".equals( JSONValue.parse( source ) ) )
            {
                JSONObject obj = (JSONObject)value;
                obj.put("direction", "left");
                display.loadUrl("javascript:(function() { $('"+sel+"').slide(JSON.parse('"+obj.toString()+"'), function(){ core.notify('"+name+"'); }); })()");
            }
            else
            {
                // Defaults used when value is not a JSON object or lacks the fields. For example
                // value {"duration":1} gives duration "1" and easing "ease". source is the JSON
                // text of the target properties.
                String duration = "0.4";
                String easing = "ease";
                
                if( JSONObject.class.isInstance(value) )
                {
                    JSONObject obj = (JSONObject)value;                    
                    if( obj.containsKey("duration") ) duration = String.valueOf(obj.get("duration"));
                    if( obj.containsKey("easing") )   easing   = String.valueOf(obj.get("easing"));
                }

                // Only with a name does the animation report completion through core.notify.
                if( name != null)
                    display.loadUrl("javascript:(function() { $('"+sel+"').animate(JSON.parse('"+source+"'), "+duration+",'"+easing+"', function(){ core.notify('"+name+"'); }); })()");
                else
                    display.loadUrl("javascript:(function() { $('"+sel+"').animate(JSON.parse('"+source+"'), "+duration+",'"+easing+"'); })()");
            }            
        }
        else if ( "attr".equals(action) )
        {
            // A string value is escaped and quoted. Any other value is inserted as its toString:
            // value 5 gives attr('width',5). With no name, value's text is parsed in the page as
            // an object of several attributes.
            if( name != null && value != null )
            {
                if( String.class.isInstance(value) )
                    display.loadUrl("javascript:(function() { $('"+sel+"').attr('"+name+"','"+JSONObject.escape(value.toString())+"'); })()");
                else
                    display.loadUrl("javascript:(function() { $('"+sel+"').attr('"+name+"',"+value.toString()+"); })()");
            }
            else if( name == null && value != null )
            {
                display.loadUrl("javascript:(function() { $('"+sel+"').attr(JSON.parse('"+value.toString()+"')); })()");
            }
        }
        else if ( "css".equals(action) )
        {
            // Same rules as attr, applied to css().
            if( name != null && value != null )
            {
                if( String.class.isInstance(value) )
                    display.loadUrl("javascript:(function() { $('"+sel+"').css('"+name+"','"+JSONObject.escape(value.toString())+"'); })()");
                else
                    display.loadUrl("javascript:(function() { $('"+sel+"').css('"+name+"',"+value.toString()+"); })()");
            }
            else if( name == null && value != null )
            {
                display.loadUrl("javascript:(function() { $('"+sel+"').css(JSON.parse('"+value.toString()+"')); })()");                
            }
        }
        else if ( "data".equals(action) )
        {
            // Same rules as attr, applied to data().
            if( name != null && value != null )
            {
                if( String.class.isInstance(value) )
                    display.loadUrl("javascript:(function() { $('"+sel+"').data('"+name+"','"+JSONObject.escape(value.toString())+"'); })()");
                else
                    display.loadUrl("javascript:(function() { $('"+sel+"').data('"+name+"',"+value.toString()+"); })()");
            }
            else if( name == null && value != null )
            {
                display.loadUrl("javascript:(function() { $('"+sel+"').data(JSON.parse('"+value.toString()+"')); })()");                
            }                
        }
        else if ( "prop".equals(action) )
        {
            // Same rules as attr, applied to prop().
            if( name != null && value != null )
            {
                if( String.class.isInstance(value) )
                    display.loadUrl("javascript:(function() { $('"+sel+"').prop('"+name+"','"+JSONObject.escape(value.toString())+"'); })()");
                else
                    display.loadUrl("javascript:(function() { $('"+sel+"').prop('"+name+"',"+value.toString()+"); })()");
            }
            else if( name == null && value != null )
            {
                display.loadUrl("javascript:(function() { $('"+sel+"').prop(JSON.parse('"+value.toString()+"')); })()");                
            }                
        }        
    }
    
    /**
     * selector and action must be present, since toString is called on them directly. name and key
     * go through String.valueOf, so a missing one becomes the text "null". The query runs later on
     * display's thread.
     */
    public void select( HashMap<String, Object> params )
    {
        final String sel = JSONObject.escape(params.get("selector").toString());
        final String action = params.get("action").toString();
        final String name = String.valueOf(params.get("name"));
        final String key = String.valueOf(params.get("key"));
        
        display.postDelayed(new Runnable()
        {
            @Override
            public void run() 
            {
                perform_select(action, sel, name, key);
            }}, 1);
    }
    
    /**
     * Waits, 500 ms at a time, for ready. The page then reads the requested value, serialises it
     * with JSON.stringify, and returns it through core.returnResult(key, …), which sends it back
     * as NOTIFY "detail". Unknown actions do nothing.
     */
    void perform_select( final String action, final String sel, final String name, final String key )
    {
        if( !ready )
        {
            display.postDelayed(new Runnable()
            {
                @Override
                public void run() 
                {
                    perform_select(action, sel, name, key);
                }}, 500);
            return;
        }
        
        if     ( "attr".equals(action) )
        {
        	// Asking for the attribute "offset" reads the element's offset() instead, giving its
        	// position as an object.
        	if ( "offset".equals(name) ) {
				display.loadUrl("javascript:(function(){ core.returnResult('"+key+"', JSON.stringify($('"+sel+"').offset())); })()");
        	}
        	else {
        		display.loadUrl("javascript:(function(){ core.returnResult('"+key+"', JSON.stringify($('"+sel+"').attr('"+name+"'))); })()");
        	}
        }
        else if ( "css".equals(action) )
        {
            display.loadUrl("javascript:(function(){ core.returnResult('"+key+"', JSON.stringify($('"+sel+"').css('"+name+"'))); })()");
        }
        else if ( "data".equals(action) )
        {
            display.loadUrl("javascript:(function(){ core.returnResult('"+key+"', JSON.stringify($('"+sel+"').data('"+name+"'))); })()");
        }
        else if ( "prop".equals(action) )
        {
            display.loadUrl("javascript:(function(){ core.returnResult('"+key+"', JSON.stringify($('"+sel+"').prop('"+name+"'))); })()");
        }        
    }
}
