/*
 * Plays the phone's system under Robolectric: only the app's own activities and services run, all
 * on a single back stack, and what the app asks of other apps is only recorded and listed by the
 * screen command.
 */
package standin;

// a stand-in for the phone's system and its user, not part of the app

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.ITetheringConnector;
import android.net.ITetheringEventCallback;
import android.net.NetworkInfo;
import android.net.TetheringCallbackStartedParcel;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone around the app under Robolectric. {@link #boot} starts the App's launcher activity;
 * then the device does the system's part (activities and their back stack, services started and
 * bound, Google's push service, turning the screen) after every command and while time passes in
 * {@link #pump}, and the user's part through {@link #command}: screen, tap, longtap, menu, type,
 * back, touch, tilt, open, share, start, push, notification, wait, shot. Run from a Robolectric
 * test on its main thread, or interactively through {@link #main}.
 */
public class Device {
    private static final String C2DM = "com.google.android.c2dm.intent.";
    private static final int STEP_MS = 10;

    /** an activity of the back stack; caller and request if it was started for a result */
    private static class Entry {
        ActivityController<?> controller;
        Activity activity;
        Intent intent;
        Entry caller;
        int request;
        int orientation;
        int asked;
        boolean paused;
        boolean stopped;
        final List<Dialog> managed = new ArrayList<>();
    }

    /** a short error line for the user instead of a crash */
    private static class Missing extends RuntimeException {
        Missing(String what) {
            super(what);
        }
    }

    private final PrintStream out;
    private Application app;
    private String pkg;
    private ShadowInstrumentation instrumentation;
    private final List<Entry> stack = new ArrayList<>();
    private final ConcurrentLinkedQueue<Intent> starts = new ConcurrentLinkedQueue<>();
    private final Map<Service, Integer> startIds = new HashMap<>();
    private int lastStartId;
    private final List<String> others = new ArrayList<>();
    private final TreeMap<Integer, float[]> pointers = new TreeMap<>();
    private long downTime;
    private int toasts;
    private long toastShown;
    private View contextView;
    private ContextMenu.ContextMenuInfo contextInfo;
    /* held in the RealBoundServices record of a started service, so that unbinding keeps it */
    private final ServiceConnection startedMark = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) { }

        public void onServiceDisconnected(ComponentName name) { }
    };

    public Device(PrintStream out) {
        this.out = out;
    }

    // ---- boot -------------------------------------------------------------------------------

    /**
     * Wi-Fi on loopback (off with -Ddevice.wifi=off), the sensors and the service hooks; then the
     * launcher activity starts
     */
    public void boot() {
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        if ("off".equals(System.getProperty("device.wifi"))) {
            ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        } else {
            wifi(System.getProperty("device.address", "127.0.0.1"));
        }
        // the phone's network is this machine: a connection elsewhere fails as it does offline
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost() != null && uri.getHost().startsWith("127.") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // the system's tethering service: a callback hears at once that nothing is tethered
        ShadowServiceManager.addBinderService(Context.TETHERING_SERVICE, ITetheringConnector.class,
                ReflectionHelpers.createDelegatingProxy(ITetheringConnector.class, new Object() {
                    public void registerTetheringEventCallback(ITetheringEventCallback callback, String pkg) throws Exception {
                        callback.onCallbackStarted(new TetheringCallbackStartedParcel());
                    }
                }));
        // the push service's broadcasts need the permission its receiver asks of the sender
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        List<Intent.FilterComparison> logged = new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison i) {
                // Robolectric logs binds here too: a start is an add that is not from bindService
                if (!StackWalker.getInstance().walk(s -> s.limit(16).anyMatch(f ->
                        f.getMethodName().equals("bindService") && f.getClassName().endsWith("Instrumentation")))) {
                    starts.add(i.getIntent());
                }
                return super.add(i);
            }
        };
        logged.addAll(getField(instrumentation, "startedServices"));
        setField(instrumentation, "startedServices", logged);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        if (ri == null) {
            out.println("error: no launcher activity in the manifest");
        } else {
            guard(() -> launch(main.setClassName(pkg, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    -1, null));
        }
        step();
    }

    /** the phone's Wi-Fi: connected, on address (127.x.y.z) in 127.0.0.0/8 */
    public static void wifi(String address) {
        Application app = RuntimeEnvironment.getApplication();
        String[] q = address.split("\\.");
        if (q.length != 4 || !q[0].equals("127")) {
            throw new IllegalArgumentException("device.address must be 127.x.y.z, not " + address);
        }
        DhcpInfo dhcp = new DhcpInfo();
        for (int k = 0; k < 4; k++) {
            dhcp.ipAddress |= (Integer.parseInt(q[k]) & 0xff) << (8 * k);
        }
        dhcp.netmask = 0x000000ff;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    // ---- what tests look at -----------------------------------------------------------------

    /** the activity on top, or null on the home screen */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** the running instance of that service, or null */
    public <T extends Service> T service(Class<T> type) {
        for (Object rec : records().values()) {
            Object s = getField(rec, "service");
            if (type.isInstance(s)) {
                return type.cast(s);
            }
        }
        return null;
    }

    /** the dialog showing over the top activity (or over none), or null */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int k = shown.size() - 1; k >= 0; k--) {
            Context c = shown.get(k).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (shown.get(k).isShowing() && (!(c instanceof Activity) || c == top())) {
                return shown.get(k);
            }
        }
        return null;
    }

    // ---- time -------------------------------------------------------------------------------

    /** real time passes: the main looper's clock keeps pace, its messages run, the system works */
    public void pump(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            try {
                Thread.sleep(Math.max(1, Math.min(STEP_MS, end - last)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
            step();
        }
    }

    /* each due message of the main looper runs, then the system's work (no time passes) */
    private void step() {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        guard(this::system);
        for (int n = 0; n < 10000 && !looper.isIdle(); n++) {
            guard(looper::runOneTask);
            guard(this::system);
        }
    }

    private void guard(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            crash(t);
        }
    }

    /* a lifecycle step; a crash of another message that Robolectric ran meanwhile is only shown */
    private void life(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException t) {
            if (Arrays.stream(t.getStackTrace()).noneMatch(f -> f.getClassName().contains("IdlingRunnable"))) {
                throw t;
            }
            crash(t);
        }
    }

    private void crash(Throwable t) {
        if (t instanceof Missing) {
            out.println("error: " + t.getMessage());
            return;
        }
        out.println("crash: " + t);
        // the app's process hands what it did not catch to its default handler
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), t);
        }
        StackTraceElement[] st = t.getStackTrace();
        for (int k = 0; k < Math.min(8, st.length); k++) {
            out.println("    at " + st[k]);
        }
        if (t.getCause() != null) {
            out.println("  caused by: " + t.getCause());
        }
    }

    // ---- the system: activities -------------------------------------------------------------

    private Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void system() {
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            toastShown = SystemClock.uptimeMillis();
        }
        services();
        managedDialogs();
        for (int k = stack.size() - 1; k >= 0; k--) {
            if (k < stack.size() && stack.get(k).activity.isFinishing()) {
                finish(stack.get(k), true);
            }
        }
        List<ShadowActivity.IntentForResult> started = getField(instrumentation, "startedActivitiesForResults");
        while (!started.isEmpty()) {
            ShadowActivity.IntentForResult r = started.remove(0);
            ReflectionHelpers.<List<Intent>>getField(instrumentation, "startedActivities").remove(r.intent);
            launch(r.intent, r.requestCode, topEntry());
        }
        orient();
    }

    /* removeDialog dismisses a managed dialog that shows, as Android's Activity does */
    private void managedDialogs() {
        for (Entry e : stack) {
            Map<Integer, Dialog> managed = getField(Shadow.extract(e.activity), "dialogForId");
            for (Dialog d : e.managed) {
                if (!managed.containsValue(d) && d.isShowing()) {
                    d.dismiss();
                }
            }
            e.managed.clear();
            e.managed.addAll(managed.values());
        }
    }

    /* the phone turns to the orientation the top activity asks for, else stands upright */
    private void orient() {
        Entry t = topEntry();
        if (t == null || t.activity.isFinishing()) {
            return;
        }
        if (t.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            t.asked = t.activity.getRequestedOrientation();
        }
        boolean land = Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE).contains(t.asked);
        int want = land ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (app.getResources().getConfiguration().orientation != want) {
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        }
        if (t.orientation != want) {
            t.orientation = want;
            life(t.controller::configurationChange);
            if (t.activity != t.controller.get()) {
                // recreated: the request stays unless the new activity made its own; its window shows
                t.activity = (Activity) t.controller.get();
                if (t.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    t.activity.setRequestedOrientation(t.asked);
                }
                life(t.controller::visible);
            }
        }
    }

    private void launch(Intent intent, int request, Entry caller) {
        PackageManager pm = app.getPackageManager();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            cn = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (cn == null || !cn.getPackageName().equals(pkg)) {
            other(intent);
            return;
        }
        ActivityInfo ai;
        Class<? extends Activity> type;
        try {
            ai = pm.getActivityInfo(cn, 0);
            type = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new Missing("no activity " + cn.getClassName() + " in the manifest");
        }
        intent.setComponent(cn);
        // FLAG_ACTIVITY_NEW_TASK is never read: every activity goes on this one stack, where
        // Android can give it a task of its own, and singleInstance is handled just as singleTask
        // is.
        int flags = intent.getFlags();
        boolean single = ai.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || ai.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK) {
            Entry found = null;
            for (Entry e : stack) {
                found = e.intent.getComponent().equals(cn) ? e : found;
            }
            while (found != null && topEntry() != found) {
                finish(topEntry(), false);
            }
            if (found != null && !single) {
                finish(found, false);
            }
        }
        Entry top = topEntry();
        if (top != null && single && top.intent.getComponent().equals(cn)) {
            life(() -> top.controller.newIntent(intent));
            resume(top);
            return;
        }
        if (top != null && !top.paused) {
            top.paused = true;
            life(top.controller::pause);
        }
        Entry e = new Entry();
        e.intent = intent;
        e.request = request;
        e.caller = request >= 0 ? caller : null;
        e.orientation = app.getResources().getConfiguration().orientation;
        e.asked = ai.screenOrientation;
        ActivityController<?> c = Robolectric.buildActivity(type, intent);
        e.controller = c;
        e.activity = (Activity) c.get();
        stack.add(e);
        try {
            life(c::create);
        } catch (RuntimeException ex) {
            e.paused = e.stopped = true;
            guard(() -> finish(e, true));
            throw ex;
        }
        for (Runnable r : new Runnable[] { c::start, () -> c.postCreate(null), c::resume, c::visible,
                () -> c.topActivityResumed(true) }) {
            guard(() -> life(r));
        }
        if (top != null && !top.stopped && stack.contains(top)) {
            top.stopped = true;
            life(() -> top.controller.saveInstanceState(new Bundle()).stop());
        }
    }

    private void resume(Entry e) {
        boolean restart = e.stopped;
        if (e.paused) {
            e.paused = e.stopped = false;
            life(() -> (restart ? e.controller.restart() : e.controller).resume().topActivityResumed(true));
        }
    }

    /* destroys the activity; if it was on top, its caller gets the result and the one below resumes */
    private void finish(Entry e, boolean resumeBelow) {
        boolean wasTop = e == topEntry();
        if (!stack.remove(e)) {
            return;
        }
        if (!e.paused) {
            e.paused = true;
            life(e.controller::pause);
        }
        if (e.caller != null && stack.contains(e.caller)) {
            ShadowActivity s = shadowOf(e.activity);
            shadowOf(e.caller.activity).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
        }
        if (wasTop && resumeBelow && topEntry() != null && !topEntry().activity.isFinishing()) {
            resume(topEntry());
        }
        if (!e.stopped) {
            life(e.controller::stop);
        }
        life(e.controller::destroy);
        if (contextView != null && contextView.getContext() == e.activity) {
            contextView = null;
        }
    }

    /* activities of other apps are not run: the device remembers what the app asked for */
    private void other(Intent i) {
        Uri data = i.getData();
        if (Intent.ACTION_VIEW.equals(i.getAction()) && data != null && data.getScheme() != null
                && data.getScheme().startsWith("http")) {
            others.add("opened " + data);
        } else if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
            others.add("other app: chooser for " + describe((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)));
        } else {
            others.add("other app: " + describe(i));
        }
    }

    private static String describe(Intent i) {
        String extras = "";
        for (String k : i != null && i.getExtras() != null ? i.getExtras().keySet() : new HashSet<String>()) {
            extras += " " + k + "=" + i.getExtras().get(k);
        }
        return (i == null ? "nothing" : i.toUri(0).replaceFirst("#Intent;.*", "") + " " + i.getAction()).trim() + extras;
    }

    // ---- the system: services and the push service ------------------------------------------

    /* the service records of Robolectric's real binding (robolectric.bindRealServices) */
    private Map<ComponentName, Object> records() {
        return getField(getField(instrumentation, "realBoundServices"), "records");
    }

    private void services() {
        for (int n = starts.size(); n > 0; n--) {
            Intent i = starts.poll();
            if (!startService(i)) {
                starts.add(i);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
            if (ri != null) {
                stop(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
            }
        }
        for (Map.Entry<ComponentName, Object> r : new ArrayList<>(records().entrySet())) {
            Service s = getField(r.getValue(), "service");
            if (s != null && shadowOf(s).isStoppedBySelf()) {
                setField(shadowOf(s), "selfStopped", false);
                int id = shadowOf(s).getStopSelfId();
                if (id <= 0 || id >= startIds.getOrDefault(s, 0)) {
                    stop(r.getKey());
                }
            }
        }
    }

    /* false: the service is being created for a bind, and the start waits for it */
    private boolean startService(Intent i) {
        if ((C2DM + "REGISTER").equals(i.getAction())) {
            // The registration id is made up here and broadcast at once, unlike Google's push
            // service, which gets the id from its servers and answers later.
            String id = "device-" + Long.toHexString(System.nanoTime() ^ Double.doubleToLongBits(Math.random()));
            deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", id));
            return true;
        }
        if ((C2DM + "UNREGISTER").equals(i.getAction())) {
            deliver(new Intent(C2DM + "REGISTRATION").putExtra("unregistered", pkg));
            return true;
        }
        ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
        if (ri == null || !ri.serviceInfo.packageName.equals(pkg)) {
            others.add("other app: service " + describe(i));
            return true;
        }
        ComponentName cn = new ComponentName(pkg, ri.serviceInfo.name);
        Object rec = records().get(cn);
        Service s;
        if (rec == null) {
            rec = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "org.robolectric.shadows.RealBoundServices$ServiceRecord"), ClassParameter.from(ComponentName.class, cn));
            s = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), cn.getClassName())
                    .asSubclass(Service.class), new Intent(i)).create().get();
            setField(rec, "service", s);
            records().put(cn, rec);
        } else if ((s = getField(rec, "service")) == null) {
            return false;
        }
        ReflectionHelpers.<Set<ServiceConnection>>getField(rec, "connections").add(startedMark);
        startIds.put(s, ++lastStartId);
        s.onStartCommand(i, 0, lastStartId);
        return true;
    }

    /* stopService or stopSelf: destroyed now, or when its last connection unbinds */
    private void stop(ComponentName cn) {
        Object rec = records().get(cn);
        if (rec == null) {
            return;
        }
        Set<ServiceConnection> conns = getField(rec, "connections");
        conns.remove(startedMark);
        if (conns.isEmpty()) {
            records().remove(cn);
            startIds.remove(getField(rec, "service"));
            callInstanceMethod(rec, "unbindAndDestroy");
        }
    }

    /* Google's push service broadcasts to the app's C2DM receiver */
    private void deliver(Intent i) {
        app.sendBroadcast(i.setPackage(pkg).addCategory(pkg));
    }

    // ---- the user: commands -----------------------------------------------------------------

    /** runs one command line, prints its output and lets the system work; never throws */
    public void command(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        try {
            switch (w[0]) {
                case "screen": screen(); break;
                case "tap": tap(rest, false); break;
                case "longtap": tap(rest, true); break;
                case "menu": menu(rest); break;
                case "type": {
                    // a field without an id is named by its hint in quotes: type "Type message" hi
                    String key = rest.startsWith("\"") ? rest.substring(1, rest.indexOf('"', 1)) : w[1];
                    type(key, rest.substring(rest.startsWith("\"") ? key.length() + 2 : key.length()).trim());
                    break;
                }
                case "back": back(); break;
                case "touch": touch(w); break;
                case "tilt": tilt(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3])); break;
                case "open": open(rest); break;
                case "share": share(rest); break;
                case "start": startActivity(w); break;
                case "push": deliver(extras(new Intent(C2DM + "RECEIVE"), w)); break;
                case "notification": notification(Integer.parseInt(w[1])); break;
                case "wait": pump((long) (Double.parseDouble(w[1]) * 1000)); break;
                case "shot": shot(rest); break;
                default: out.println("error: unknown command " + w[0]);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            out.println("error: bad arguments: " + line);
        } catch (Throwable t) {
            crash(t);
        }
        step();
    }

    private Activity needTop() {
        if (top() == null) {
            throw new Missing("no activity: the home screen");
        }
        return top();
    }

    private static Intent extras(Intent i, String[] w) {
        for (int k = w[0].equals("start") ? 2 : 1; k < w.length; k++) {
            int eq = w[k].indexOf('=');
            i.putExtra(w[k].substring(0, eq), w[k].substring(eq + 1));
        }
        return i;
    }

    // screen

    private void screen() {
        Activity a = top();
        if (a == null) {
            out.println("home screen");
        } else {
            out.println(a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
            tree(a.getWindow().getDecorView(), 1);
            MenuBuilder m = optionsMenu(a);
            if (m.hasVisibleItems()) {
                out.println("menu: " + items(m));
            }
        }
        if (contextView != null) {
            out.println("context menu: " + items(contextMenuOf(contextView)));
        }
        Dialog d = dialog();
        if (d != null) {
            out.println("dialog: " + d.getClass().getSimpleName());
            tree(d.getWindow().getDecorView(), 1);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && SystemClock.uptimeMillis() - toastShown < (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) {
            out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        StatusBarNotification[] ns = notifications();
        for (int k = 0; k < ns.length; k++) {
            Bundle x = ns[k].getNotification().extras;
            Object title = x.get(Notification.EXTRA_TITLE);
            Object text = x.get(Notification.EXTRA_TEXT);
            out.println("notification " + (k + 1) + ": " + (title != null ? title + " - " : "")
                    + (text != null ? text : ns[k].getNotification().tickerText));
        }
        others.forEach(out::println);
    }

    private void tree(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = v instanceof TabHost ? "tabs: " + String.join(", ", tabs((TabHost) v)) : describe(v);
        if (line != null) {
            out.println("  ".repeat(depth++) + line);
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                tree(((ViewGroup) v).getChildAt(k), depth);
            }
        }
    }

    /* Robolectric's TabHost keeps tab specs without indicator views: their labels, the current starred */
    private static List<String> tabs(TabHost host) {
        List<String> labels = new ArrayList<>();
        List<TabHost.TabSpec> specs = getField(Shadow.extract(host), "tabSpecs");
        for (int k = 0; k < specs.size(); k++) {
            String label = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(specs.get(k))).getIndicatorLabel();
            labels.add((label != null ? label : specs.get(k).getTag()) + (k == host.getCurrentTab() ? "*" : ""));
        }
        return labels;
    }

    /* one compact line for a view worth showing (an id, a text, a state, a row), else null */
    private String describe(View v) {
        String id = idName(v.getId());
        String name = v.getClass().getSimpleName().isEmpty() ? v.getClass().getSuperclass().getSimpleName()
                : v.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder(name + (id != null ? "#" + id : ""));
        boolean show = id != null && !(id.startsWith("android:") && v instanceof ViewGroup)
                || v instanceof ImageButton || v instanceof AdapterView;
        if (v.getParent() instanceof AdapterView) {
            sb.insert(0, "row " + ((AdapterView<?>) v.getParent()).getPositionForView(v) + " ");
            show = true;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0 || v instanceof EditText) {
                sb.append(" \"").append(clip(t.getText())).append('"');
                show = true;
            }
            if (t.getText().length() == 0 && t.getHint() != null) {
                sb.append(" hint=\"").append(clip(t.getHint())).append('"');
            }
        }
        if (v instanceof CompoundButton) {
            sb.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
        }
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            sb.append(p.isIndeterminate() ? " busy" : " " + p.getProgress() + "/" + p.getMax());
            show = true;
        }
        if (v instanceof WebView) {
            sb.append(" url=").append(((WebView) v).getUrl());
            show = true;
        }
        if (v.isSelected() && (v.getParent() instanceof AdapterView || v.getParent() instanceof TabWidget)) {
            sb.append(" selected");
        }
        if (!v.isEnabled()) {
            sb.append(" enabled=false");
        }
        if (!v.getGlobalVisibleRect(new Rect())) {
            sb.append(" offscreen");
        }
        return show ? sb.toString() : null;
    }

    private static String clip(CharSequence s) {
        String t = s.toString().replace("\n", "\\n");
        return t.length() > 80 ? t.substring(0, 77) + "..." : t;
    }

    private String idName(int id) {
        if (id >>> 24 != 0x01 && id >>> 24 != 0x7f) {
            return null;
        }
        try {
            String e = app.getResources().getResourceEntryName(id);
            return app.getResources().getResourcePackageName(id).equals("android") ? "android:" + e : e;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // finding views

    /* the shown views of the dialog, then of the top activity */
    private List<View> shown() {
        List<View> all = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) {
            shown(d.getWindow().getDecorView(), all);
        }
        if (top() != null) {
            shown(top().getWindow().getDecorView(), all);
        }
        return all;
    }

    private static void shown(View v, List<View> into) {
        if (v.getVisibility() == View.VISIBLE) {
            into.add(v);
            for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
                shown(((ViewGroup) v).getChildAt(k), into);
            }
        }
    }

    /** a shown view by id name, else by text (exact, then in any case), hint or description */
    private View find(String key) {
        List<View> all = shown();
        for (int pass = 0; pass < 4; pass++) {
            for (View v : all) {
                String id = idName(v.getId());
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
                CharSequence other = v instanceof TextView ? ((TextView) v).getHint() : v.getContentDescription();
                if (pass == 0 && (key.equals(id) || ("android:" + key).equals(id))
                        || pass == 1 && key.equals(text) || pass == 2 && text != null && key.equalsIgnoreCase(text.trim())
                        || pass == 3 && other != null && key.equalsIgnoreCase(other.toString())) {
                    return v;
                }
            }
        }
        // a list row out of sight whose item reads so: the list scrolls to it, as the user would
        for (View v : all) {
            AbsListView list = v instanceof AbsListView ? (AbsListView) v : null;
            for (int pos = 0; list != null && list.getAdapter() != null && pos < list.getAdapter().getCount(); pos++) {
                if (key.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(pos)))) {
                    list.setSelection(pos);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                    if (row != null) {
                        return row;
                    }
                }
            }
        }
        throw new Missing("no view " + key);
    }

    // tap, longtap, menu, type, back

    private void tap(String key, boolean longTap) {
        View v;
        try {
            v = find(key);
        } catch (Missing m) {
            if (longTap || !tab(key)) {
                throw m;
            }
            return;
        }
        contextView = null;
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                long id = list.getItemIdAtPosition(pos);
                if (!longTap) {
                    list.performItemClick(x, pos, id);
                } else if (list.getOnItemLongClickListener() == null
                        || !list.getOnItemLongClickListener().onItemLongClick(list, x, pos, id)) {
                    contextInfo = new AdapterView.AdapterContextMenuInfo(x, pos, id);
                    contextMenu(list);
                }
                return;
            }
            if (longTap ? x.isLongClickable() : x.isClickable()) {
                v = x;
                break;
            }
        }
        if (!v.isEnabled()) {
            throw new Missing("disabled: " + key);
        }
        if (!longTap) {
            v.performClick();
        } else if (!contextMenu(v)) {
            v.performLongClick();
        }
    }

    /* a tab by its label */
    private boolean tab(String key) {
        for (View v : shown()) {
            List<String> labels = v instanceof TabHost ? tabs((TabHost) v) : new ArrayList<>();
            for (int k = 0; k < labels.size(); k++) {
                if (key.equalsIgnoreCase(labels.get(k).replaceFirst("\\*$", ""))) {
                    if (k != ((TabHost) v).getCurrentTab()) {
                        ((TabHost) v).setCurrentTab(k);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /* a view that has a context menu opens it: it is listed, and `menu` picks from it */
    private boolean contextMenu(View v) {
        contextView = v;
        MenuBuilder m = contextMenuOf(v);
        if (!m.hasVisibleItems()) {
            contextView = null;
            return false;
        }
        out.println("context menu: " + items(m));
        return true;
    }

    private ContextMenuBuilder contextMenuOf(View v) {
        if (v instanceof AbsListView) {
            setField(AbsListView.class, v, "mContextMenuInfo", contextInfo);
        }
        ContextMenuBuilder m = new ContextMenuBuilder(v.getContext());
        v.createContextMenu(m);
        return m;
    }

    private static MenuBuilder optionsMenu(Activity a) {
        MenuBuilder m = new MenuBuilder(a);
        if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m)) {
            a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        }
        return m;
    }

    private static String items(MenuBuilder m) {
        List<String> items = new ArrayList<>();
        for (int k = 0; k < m.size(); k++) {
            MenuItem i = m.getItem(k);
            if (i.isVisible()) {
                items.add(i.getTitle() + (i.isEnabled() ? "" : " (disabled)"));
            }
        }
        return String.join(", ", items);
    }

    /* an item of the open context menu, else of the options menu; without a name, lists them */
    private void menu(String key) {
        Activity a = needTop();
        boolean context = contextView != null;
        MenuBuilder m = context ? contextMenuOf(contextView) : optionsMenu(a);
        if (key.isEmpty()) {
            out.println((context ? "context menu: " : "menu: ") + items(m));
            return;
        }
        contextView = null;
        int feature = context ? Window.FEATURE_CONTEXT_MENU : Window.FEATURE_OPTIONS_PANEL;
        for (int k = 0; k < m.size(); k++) {
            MenuItem item = m.getItem(k);
            if (item.isVisible() && item.isEnabled() && (key.equalsIgnoreCase(String.valueOf(item.getTitle()))
                    || key.equals(idName(item.getItemId())))) {
                m.setCallback(new MenuBuilder.Callback() {
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem i) {
                        return a.onMenuItemSelected(feature, i);
                    }

                    public void onMenuModeChange(MenuBuilder menu) { }
                });
                m.performItemAction(item, 0);
                return;
            }
        }
        throw new Missing("no " + (context ? "context " : "") + "menu item " + key);
    }

    private void type(String key, String text) {
        View v = find(key);
        if (!(v instanceof EditText)) {
            throw new Missing("not a text field: " + key);
        }
        v.requestFocus();
        ((EditText) v).setText(text);
        ((EditText) v).setSelection(text.length());
    }

    /* the back key, to the context menu, the dialog or the top activity */
    private void back() {
        if (contextView != null) {
            contextView = null;
            return;
        }
        Window.Callback target = dialog() != null ? dialog() : needTop();
        long now = SystemClock.uptimeMillis();
        target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    // touch, tilt

    /* touch x y down|move|up [pointer]: x and y are fractions of the activity's content view */
    private void touch(String[] w) {
        Activity a = needTop();
        View content = a.findViewById(android.R.id.content);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        float[] xy = { at[0] + Float.parseFloat(w[1]) * content.getWidth(),
                at[1] + Float.parseFloat(w[2]) * content.getHeight() };
        int id = w.length > 4 ? Integer.parseInt(w[4]) : 0;
        boolean down = w[3].equals("down");
        if (!w[3].matches("down|move|up")) {
            throw new Missing("touch x y down|move|up [pointer]");
        } else if (!down && !pointers.containsKey(id)) {
            throw new Missing("pointer " + id + " is not down");
        }
        long now = SystemClock.uptimeMillis();
        downTime = pointers.isEmpty() ? now : downTime;
        pointers.put(id, xy);
        int n = pointers.size();
        int action = w[3].equals("move") ? MotionEvent.ACTION_MOVE
                : n == 1 ? (down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                : (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                        | pointers.headMap(id).size() << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        int k = 0;
        for (Map.Entry<Integer, float[]> p : pointers.entrySet()) {
            props[k] = new MotionEvent.PointerProperties();
            props[k].id = p.getKey();
            props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[k] = new MotionEvent.PointerCoords();
            coords[k].x = p.getValue()[0];
            coords[k].y = p.getValue()[1];
            // Every pointer gets pressure 1 and size 1 whatever the finger, where a real
            // touchscreen reports values that vary.
            coords[k].pressure = 1;
            coords[k++].size = 1;
        }
        if (w[3].equals("up")) {
            pointers.remove(id);
        }
        MotionEvent ev = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        a.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void tilt(float x, float y, float z) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[] { x, y, z }).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), acc);
    }

    // open, start, notification

    /* a VIEW intent from outside, as a browser's redirect sends, to the app's matching activity */
    private void open(String uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(pkg);
        if (app.getPackageManager().resolveActivity(i, 0) == null) {
            throw new Missing("no activity of the app opens " + uri);
        }
        launch(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
    }

    /* another app shares a text (or link): a SEND intent to the app's activity that takes it */
    private void share(String text) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage(pkg);
        if (app.getPackageManager().resolveActivity(i, 0) == null) {
            throw new Missing("no activity of the app takes a shared text");
        }
        launch(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
    }

    /* start Class key=value...: an activity of the app started by another app, with string extras */
    private void startActivity(String[] w) {
        String name = w[1].startsWith(".") ? pkg + w[1] : w[1].contains(".") ? w[1] : pkg + "." + w[1];
        Intent i = extras(new Intent().setClassName(pkg, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), w);
        try {
            // On a phone, another app that starts an activity which is not exported is refused
            // with a SecurityException; here the activity is started anyway.
            if (!app.getPackageManager().getActivityInfo(i.getComponent(), 0).exported) {
                out.println("note: " + w[1] + " is not exported; started all the same");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new Missing("no activity " + name + " in the manifest");
        }
        launch(i, -1, null);
    }

    private StatusBarNotification[] notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /* the user taps the n-th notification: its content intent is sent */
    private void notification(int n) throws Exception {
        StatusBarNotification[] ns = notifications();
        if (n < 1 || n > ns.length || ns[n - 1].getNotification().contentIntent == null) {
            throw new Missing("no notification " + n + " to tap");
        }
        Notification note = ns[n - 1].getNotification();
        if ((note.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(ns[n - 1].getTag(), ns[n - 1].getId());
        }
        ShadowPendingIntent pi = shadowOf(note.contentIntent);
        if (pi.isActivity()) {
            launch(new Intent(pi.getSavedIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
        } else {
            note.contentIntent.send();
        }
    }

    /* the top window drawn into a PNG, with the dialog (dimming what is behind) over it */
    private void shot(String file) throws Exception {
        View decor = needTop().getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        if (w == 0 || h == 0) {
            throw new Missing("the window is not laid out yet");
        }
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        decor.draw(c);
        if (dialog() != null) {
            View dv = dialog().getWindow().getDecorView();
            c.drawColor(0x99000000);
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        File f = new File(file).getAbsoluteFile();
        try (FileOutputStream o = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out.println("shot: " + f + " " + w + "x" + h);
    }

    /** destroys the activities and the services, as when the app's process goes */
    public void close() {
        while (!stack.isEmpty()) {
            guard(() -> finish(topEntry(), false));
        }
        for (ComponentName cn : new ArrayList<>(records().keySet())) {
            Object rec = records().remove(cn);
            guard(() -> callInstanceMethod(rec, "unbindAndDestroy"));
        }
        step();
    }

    // ---- the interactive run ----------------------------------------------------------------

    /**
     * Boots a device and runs the commands read from standard input, while time flows, until
     * {@code quit} or the end of the input. androidx.test:monitor comes as an AAR, whose
     * classes.jar the build unpacks to target/monitor: without it on the class path (as under
     * exec:java), the run goes on in a class loader that adds it.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        ClassLoader cl = Device.class.getClassLoader();
        if (cl.getResource("androidx/test/platform/app/InstrumentationRegistry.class") != null) {
            run();
            return;
        }
        List<URL> urls = new ArrayList<>();
        if (cl instanceof URLClassLoader) {
            urls.addAll(Arrays.asList(((URLClassLoader) cl).getURLs()));
        } else {
            for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(p).toURI().toURL());
            }
        }
        File classes = new File(Device.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = new File(System.getProperty("device.monitor", classes.getParent() + "/monitor/classes.jar"));
        if (!jar.isFile()) {
            throw new IllegalStateException("no " + jar + ": run mvn test-compile first");
        }
        urls.add(jar.toURI().toURL());
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), cl.getParent());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(Device.class.getName()).getMethod("run").invoke(null);
    }

    public static void run() {
        Result r = new JUnitCore().run(Interactive.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.flush();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** the interactive run: a Robolectric test, whose main thread is the phone's */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Interactive {
        private static final String END = new String("end of input");

        @Test
        public void run() {
            quietBroadcastLog();
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String l; (l = in.readLine()) != null; ) {
                        lines.add(l);
                    }
                } catch (Exception e) {
                    System.err.println("input: " + e);
                }
                lines.add(END);
            }, "device-input");
            reader.setDaemon(true);
            Device device = new Device(System.out);
            device.boot();
            System.out.println("booted: " + (device.top() == null ? "home screen" : device.top().getClass().getSimpleName()));
            reader.start();
            while (true) {
                String line = lines.poll();
                if (line == END || line != null && line.trim().equals("quit")) {
                    break;
                } else if (line == null) {
                    device.pump(2 * STEP_MS);
                } else {
                    device.command(line);
                }
            }
            device.close();
        }

        /* Robolectric prints a line to System.err for every broadcast: those lines are left out */
        private static void quietBroadcastLog() {
            PrintStream err = System.err;
            System.setErr(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    if (b != '\n') {
                        line.write(b);
                        return;
                    }
                    if (!line.toString().contains("; Matching wrappers: ")) {
                        err.println(line);
                    }
                    line.reset();
                }
            }, true));
        }
    }
}
