package com.synotro.android.controller.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.synotro.android.controller.R;

/**
 * This activity shows a release notes view (WebView) instance that loads the release notes for an app.
 * The application information is retrieved with the Android API PackageManager application information.<BR/><BR/>
 * <P>The application must have the following metadata elements in it's manifest:
 * <ul>
 * <li>relnotes_url - the base URL for the release notes service.
 * <li>relnotes_appid - the application identifier at the release notes service.
 * </ul>
 * <p>The way to use is to add an activity into your manifest like this:
 * <pre><tt>
 *      &lt;activity android:name="com.synotro.android.controller.util.WhatsNew" android:label="@string/whatsnew"&gt;
 *      &lt;/activity&gt;
 * </tt></pre>
 * <p>with the label being the title you want to show the user for your release notes.  Then add a preference to your
 * setup menu with the following:<br/>
 * <pre><tt>
 *          PreferenceScreen ps = getPreferenceScreen();
 *          Preference pref;
 *          pref = new Preference(this);
 *          pref.setIntent( new Intent(this, WhatsNew.class) );
 *          pref.setTitle("What's New");
 *          pref.setSummary("Release information for this version.");
 * </tt></pre>
 * <p>
 * With the title being what you want the user to see later.  You can call this widget anytime you want to show the
 * user what's new and this should be the only thing required.</br>
 * <P>
 * This activity can be invoked from a show() call that is used to place itself on the top in the activty stack (for your
 * application).  If you wish to show this activity the first time the callee will only send it the first time a new version
 * of the application is launched.  To use this say call WhatsNew.show( this );
 *
 */
public class WhatsNew extends Activity {
    /**
     * Id passed to showDialog and removeDialog; the handler's SHOW and HIDE messages use their own
     * separate codes.
     */
    private static final int DIALOG_PROGRESS = 1;

    private WebView view;
    private String appLabel;
    private boolean loaded;
    private boolean loading;
    private boolean dialogVisible;
    private String url;

    static final int SHOW_DIALOG = 1;
    static final int HIDE_DIALOG = 2;

    public static final String IS_INSTALL = "com.synotro.android.controller.util.WhatsNew.IS_INSTALL";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.dialogVisible = false;

        // This puts the WebView on top with a bottom bar below it.
        RelativeLayout content = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        content.setPadding(0, 0, 0, 0);
        content.setLayoutParams(params);

        // The bottom bar is just the standard 'OK' to dismiss the WebView.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundResource(android.R.drawable.bottom_bar);
        linearLayout.setPadding(4, 5, 4, 1);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.RIGHT);
        // The id 1 is what the WebView's ABOVE rule refers to, so changing it here without
        // changing that rule lets the WebView cover the OK bar.
        linearLayout.setId(1);
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        linearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        content.addView(linearLayout, linearParams);

        // We place the view up top and above the bar on the bottom.
        this.view = new WebView(this);
        // The cache is cleared and caching is turned off so each visit fetches the current notes
        // from the service instead of an old copy.
        this.view.clearCache(true);
        this.view.clearFormData();
        this.view.clearHistory();
        this.view.getSettings().setBlockNetworkImage(false);
        this.view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Attach a webviewclient to this so we can trap progress and loading events.
        // This is to show a progress dialog while waiting for the load as well as to
        // trap the load urls to display in an external web browser.
        this.view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadError();
            }

            @Override
            public void onLoadResource (WebView view, String url) {
                startLoad();
            }

            @Override
            public void onPageFinished (WebView view, String url) {
                endLoad();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return loadUrl(view, url);
            }
        });
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        viewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Keeps the WebView above the bar with id 1; it needs the bar's id, so the bar must keep
        // that id.
        viewParams.addRule(RelativeLayout.ABOVE, 1);
        content.addView( this.view, viewParams );

        // SET our bottom bar to show a standard 'OK' button in there for the user.
        Button b = new Button( this );
        b.setText("OK");
        b.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        linearLayout.addView(b);

        // Set our new content on the view.
        setContentView(content);

        // Set our state variables to let us know we haven't loaded anything yet.
        this.loaded = false;
        this.url = null;

        // This will retrieve the label of the application we are using to set our window title with.
        String errormsg = "";
        this.appLabel = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                                            PackageManager.GET_META_DATA);
            // Used as the progress dialog's title.
            this.appLabel = appInfo.loadLabel(getPackageManager()).toString();
            errormsg = this.appLabel;
            PackageInfo appVersion = getPackageManager().getPackageInfo(getPackageName(),
                                            PackageManager.GET_META_DATA);
            // The metaData Bundle is null when the manifest has no meta-data elements; the
            // containsKey call then throws into the catch below, and url stays null.
            Bundle aBundle = appInfo.metaData;
           
            // The label that we retrieved needs to be set here. This is a good test to see that we have the
            // proper metadata in the manifest.  If this fails then a debug string should be printed to the log
            // indicating that the right exception has happened.
            if (aBundle.containsKey("relnotes_url") && aBundle.containsKey("relnotes_appid")) { 
                // Extends the log context to "label;appid;versionCode" so a failure past this
                // point identifies the exact release that was requested.
                errormsg += ";" + aBundle.getString("relnotes_appid") + ";" + appVersion.versionCode;       	   

           
           
           // Only whether the extra is present counts, not its value. For example, base B, app id
           // A and versionCode 12 give "B/applications/install/A/12" here, or ".../update/A/12"
           // otherwise.
           if ( getIntent().hasExtra(IS_INSTALL) ) {
                // Build our full URL here with the application ID from the metadata of the configuration item.
                this.url = "" + System.getProperty("relnotes.url", aBundle.getString("relnotes_url")) + "/applications/install/" + aBundle.getString("relnotes_appid") + "/"
                           + appVersion.versionCode;
            }
            else {
                // Build our full URL here with the application ID from the metadata of the configuration item.
                this.url = "" + System.getProperty("relnotes.url", aBundle.getString("relnotes_url")) + "/applications/update/" + aBundle.getString("relnotes_appid") + "/"
                           + appVersion.versionCode;
           
           
            }
            }
        } catch (Exception e) {
            // On any failure url remains null, so onResume loads nothing and the user sees an
            // empty page with only the OK button.
            Log.v(TAG, "Exception retrieving release notes for ["+errormsg+"]:"+e.getMessage(), e);
        }
    }

	private static final String TAG = "com.synotro.android.controller.util.WhatsNew";

    /**
     * On resume of this activity we need to load the webview with the release notes that we have done.
     * We can defer this load until here.
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        // This is in an onResume() call so when we resume we assume that we want to load this package. So 
        // based on the log output that should be in place even from an exception on the create() above we
        // know that we should reload this thing anyway
        if (!this.loaded && this.url != null) {
            // The loaded flag keeps returning to this activity from fetching the notes again;
            // endLoad and loadError both set it, so an error is never retried on resume.
            this.view.loadUrl(this.url);
        }
    }

    /**
     * Pausing this activity causes the view to handle the stop loading feature as well as removing any dialog that is showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Navigated away during load, we need to stop the loading of the web data.
        if (this.loading) {
            // Stops a fetch that is still running so it does not go on after the user leaves.
            this.view.stopLoading();
        }
        // Turn this off if we are turning down.
        msgHandler.sendEmptyMessageDelayed(HIDE_DIALOG,1);
    }

    /**
     * Create the dialog for showing while loading.  The progress dialog uses an appropriate message based on the
     * label of the application that we retrieved above
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_PROGRESS) {
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setTitle(this.appLabel);
            pdialog.setIndeterminate(true);
            pdialog.setMessage(getString(R.string.label_loading_release_notes));
            pdialog.setIndeterminate(true);
            pdialog.setCancelable(false);
            // Cleared by HIDE_DIALOG handling in msgHandler.
            this.dialogVisible = true;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Utility that returns the first version of the application that was used according to the
     * use of this release notes tracking. It can return <b>null</b> if there is no installation information
     * available to figure it out.  This has to be called before a call to show() is done.
     *
     * @param c
     * @return String - the first version or null
     */
    public static String getFirstVersion( Context c ) {
        // Stays null until show() has run at least once, since only show() writes this key.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("relnotes.firstversion", null);
    }

    /**
     * Utility that can be called from a context (typically the activity creating this) to
     * show the WhatsNew activity.  This allows the release notes to be shown once when
     * there is a new version of the package.
     *
     * @param c
     * @return boolean - true if the activity was opened
     */
    public static boolean show( Context c ) {
        boolean result = false;
        ApplicationInfo appInfo = c.getApplicationInfo();
        String lbl = appInfo.loadLabel(c.getPackageManager()).toString();
        try {
            PackageInfo appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(),
                                                    PackageManager.GET_META_DATA);

            // When we start we load up any preferences set for our package
            // so that we can check and see if this version of the application
            // was started before.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
            // A stored value that does not parse as an int makes the comparison below throw, so
            // show returns false and the notes are not offered.
            String lastVersionString = sp.getString("relnotes.lastversion", null);
            SharedPreferences.Editor ed = sp.edit();
            Intent i = new Intent(c, WhatsNew.class);

            // A missing lastversion is taken as the first launch ever, so firstversion is written
            // only once and the install page is requested.
            if (lastVersionString == null) {
                // First time to run a new version of this. Add the first version number of this app too
                // to the shareds if this is our first launch of the app.
                ed.putString("relnotes.firstversion", String.valueOf(appVersion.versionCode));
                ed.commit();
                i.putExtra(WhatsNew.IS_INSTALL, true);
            }

            // If we don't have a last version or our new installed version is newer than our last version
            // then it is a new version and so we need to indicate this and change our internals to show the
            // release notes.
            if (lastVersionString == null || appVersion.versionCode > Integer.parseInt(lastVersionString))
            {
                result = true;
                // The version is recorded before the activity starts, so the notes are offered
                // once per versionCode. A versionCode equal to or lower than the stored one shows
                // nothing.
                ed.putString("relnotes.lastversion", String.valueOf(appVersion.versionCode));
                ed.commit();
                c.startActivity( i );
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception checking for release notes for ["+lbl+"]:"+e.getMessage(), e);
        }

        return result;
    }

    /**
     * Utility method called when the WebView has an error loading the requested URL.
     */
    void loadError() {
        // Whenever we hear about an error to remove the dialog or just not show the dialog if not yet started.
        msgHandler.removeMessages(SHOW_DIALOG);
        // Routed through the handler so the dialog is removed on the UI thread after this WebView
        // callback returns.
        msgHandler.sendEmptyMessageDelayed(HIDE_DIALOG,1);
        this.loading = false;
        this.loaded = true;
    }

    /**
     * Utility method to start a load of information.  We wait a bit to show the dialog if we can turn it off but we don't know
     * if that will happen yet so we start a timer off to display the load.  IF we get any information right away we turn it off
     * and move from there.
     */
    void startLoad() {
        this.loading = true;
        // Show the dialog after a 250ms delay so that quick loads don't flash it.
        msgHandler.removeMessages(SHOW_DIALOG);
        // Every resource load clears the pending request first, so the dialog appears only once
        // 250 ms pass with no new resource and no finish or error.
        msgHandler.sendEmptyMessageDelayed(SHOW_DIALOG,250);
    }

    /**
     * Utility method for when the webview has finished loading the URLs.
     */
    void endLoad() {
        msgHandler.removeMessages(SHOW_DIALOG);
        // Hiding also waits 250 ms; SHOW_DIALOG is removed first, so a show that was still pending
        // never happens.
        msgHandler.sendEmptyMessageDelayed(HIDE_DIALOG,250);
        this.loading = false;
        this.loaded = true;
    }

    /**
     * Utility method that handles opening a separate web browser that is not ourself for the purpose of viewing links.
     *
     * @param view The view to load the URL in.
     * @param url The URL to view.
     * @return True - to indicate we didn't actually load the view so the webview shouldn't.
     */
    boolean loadUrl( WebView view, String url ) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Every link the user follows opens in an external viewer, and returning true keeps the
        // WebView on the notes page. The first load in onResume is started by code and does not
        // come through here. A link no installed app can open is let be.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return true;
    }

    /**
     * Created while the activity is being constructed, so messages run on the UI thread where
     * dialogs may be touched.
     */
    private Handler msgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch( msg.what )
            {
               case SHOW_DIALOG:
                   // Showing a dialog on an activity that is finishing would fail, so a delayed
                   // show that arrives late is dropped.
                   if ( !isFinishing() )
                       showDialog(DIALOG_PROGRESS);
                   break;

                case HIDE_DIALOG:
                    // removeDialog is called only for a dialog that onCreateDialog built. Removing
                    // it means the next showDialog builds it again and sets the flag again.
                    if ( WhatsNew.this.dialogVisible )
                    {
                        WhatsNew.this.dialogVisible = false;
                        WhatsNew.this.removeDialog(DIALOG_PROGRESS);
                    }
                    break;
            }
        }
    };
    
    /**
     * Utility method to make sure no pending dialog is shown after we close off.
     */
    @Override
    public void onDestroy() {
        // Only a pending show is dropped; a pending hide after destruction finds no dialog to act
        // on.
        super.onDestroy();
        // Make sure we destroy any messages queued for us.
        msgHandler.removeMessages(SHOW_DIALOG);
    }
}
