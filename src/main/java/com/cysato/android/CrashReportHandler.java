/*
 * Turns a throwable into a JSON crash report, writes it to a private file and posts it to a report
 * server along with device and app details. The file is deleted only when the server answers ok.
 * As an uncaught-exception handler it reports first and then passes the exception to the handler
 * that was the default when this object was built. A report left on disk after a failed send is
 * retried by loadDebugReport, which run() calls, so the retry can be scheduled on a background
 * thread. The device id comes from the props table through DbAdapter; it is created once and
 * reused.
 */
package com.cysato.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Captures uncaught exceptions, stores them as crash reports and submits them to the server.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler, Runnable
{
	/**
	 * Serves as the log tag and also as the name of the private file that holds the single pending
	 * report.
	 */
	private static final String TAG="com.cysato.android.CrashReportHandler";
	/**
	 * Base address for posting; send() lets the system property cysato.reports replace it and
	 * appends MAX_VERSION, so the default target ends in crashreport/1.
	 */
	private static final String REPORT_BASE_URI = "https://reports.example/crashreport/";
	private static final int MIN_VERSION = 1;
	private static final int MAX_VERSION = 1;
	
	private Context mApp=null;
	/**
	 * Captured in the constructor so uncaughtException can hand the throwable on and finalize can
	 * restore it.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH=null;
	/**
	 * Latest report built or loaded; done() clears it.
	 */
	private JSONObject debugReport = null;
	/**
	 * Device and app details built once in the constructor and sent with every report as the
	 * userdata field.
	 */
	private JSONObject userData=null;
	/**
	 * Stable id read from or stored in the props table; this field, not the deviceid constructor
	 * argument, is sent as the deviceid form field.
	 */
	private String deviceId = null;
	private String appId=null;

	/**
	 * Opens the database only long enough to load or create the device id. Any failure while
	 * filling userData is swallowed, which keeps the keys added up to that point; deviceid and
	 * email are added only when not null.
	 */
	public CrashReportHandler(Context aApp, String appid, String deviceid, String email)
	{
		super ();
		mApp  = aApp;
		appId = appid;
		DbAdapter mDbHelper = new DbAdapter(mApp);
		mDbHelper.open();
		loadDeviceInfo(mDbHelper);
		mDbHelper.close();
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		userData=new JSONObject();
		// create the user data
		try {
			userData.put("com.cysato.locale",mApp.getResources().getConfiguration().locale.getCountry());
    		userData.put("com.cysato.model",android.os.Build.MODEL);
    		userData.put("com.cysato.version",System.getProperty("os.version"));
    		userData.put("com.cysato.version.incremental",String.valueOf(android.os.Build.VERSION.INCREMENTAL));
    		userData.put("com.cysato.api",android.os.Build.VERSION.SDK_INT);
    		userData.put("com.cysato.devicename",android.os.Build.DEVICE);
    		userData.put("com.cysato.product",android.os.Build.PRODUCT);
    		if (deviceid != null) userData.put("com.cysato.deviceid",deviceid);
    		if (email != null) userData.put("com.cysato.email", email);
    		// GET_META_DATA is requested here, though only versionName and versionCode are read.
    		PackageInfo pi = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_META_DATA);
    		userData.put("com.cysato.versionName", pi.versionName);
    		userData.put("com.cysato.versionCode", pi.versionCode);
		} catch (Exception exception) {
		}
	}
	
	/**
	 * Puts the earlier default handler back, but only if this object is still the installed
	 * default.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		if (Thread.getDefaultUncaughtExceptionHandler().equals(this))
		{
			Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
		}
		super.finalize();
	}
	
	/**
	 * Triggered when a new uncaught exception was raised
	 **/
	@Override
	public void uncaughtException(Thread t, Throwable e) 
	{
		// Submitting before delegating matters: the default handler may end the process, so the
		// report has to be on disk by then.
		submit(e);
        if (mDefaultUEH != null)
        {
        	mDefaultUEH.uncaughtException(t, e);
        }
    }

	/**
	 * Builds a report for the given exception, stores it and tries to send it
	 **/ 
	public void submit(Throwable e)
	{
		// The report is saved before it is sent, so a failed send still leaves it for
		// loadDebugReport.
		debugReport=getDebugReport(e);
		saveDebugReport(debugReport);
	}
	
	/**
	 * A semi-generic method returning information on the current crash
	 **/
	public JSONObject getDebugReport(Throwable aException)
	{
		// Fields put before a failure are kept, so an exception partway returns a partial report.
		// A null message is recorded as the text {null}. Only the direct cause is recorded, with
		// its own name, message and stack; deeper causes are not walked.
		JSONObject report = new JSONObject();
		try {
			report.put("packageName",mApp.getPackageName());
			report.put("exception",aException.toString());
			report.put("exceptionname",aException.getClass().getName());
			{
				String msg = aException.getMessage();
				if (msg == null) msg="{null}";
				report.put("exceptionmessage",msg);
			}
			StackTraceElement[] theStackTrace = aException.getStackTrace();
			JSONArray exceptionTrace = new JSONArray();
			if (theStackTrace.length > 0)
			{
				for (int ii = 0; ii < theStackTrace.length; ii++)
				{
					exceptionTrace.put(theStackTrace[ii].toString());
				}
			}

			report.put("exceptiontrace",exceptionTrace);
			Throwable theCause=aException.getCause();
			if (theCause!=null){
				JSONArray causeTrace = new JSONArray();
				report.put("cause",theCause.toString());
				report.put("causename",theCause.getClass().getName());
				{
					String msg = theCause.getMessage();
					if (msg == null) msg="{null}";
					report.put("causemessage",msg);
				}
				theStackTrace = theCause.getStackTrace();
				for (int ii = 0; ii < theStackTrace.length; ii++)
				{
					causeTrace.put(theStackTrace[ii].toString());
				}
				report.put("causetrace",causeTrace);
			}
			Date theDate=new Date();
			// The pattern gives text of the form year.month.day_hour.minute.second_zone, while
			// timestamp keeps the exact milliseconds since the epoch.
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_zzz");
			report.put("date",format.format(theDate));
			report.put("timestamp",theDate.getTime());
			report.put("device",android.os.Build.FINGERPRINT);
			try{
				// The manufacturer is read by reflection, so any failure to find or read the field
				// just leaves make out of the report.
				java.lang.reflect.Field aField = android.os.Build.class.getField("MANUFACTURER");
				report.put("make",aField.get(null));
			} catch (SecurityException exception)
			{
			}catch (NoSuchFieldException exception)
			{
			}catch (IllegalArgumentException exception)
			{
			}catch (IllegalAccessException exception)
			{
			}
			report.put("model",android.os.Build.MODEL);
			report.put("product",android.os.Build.PRODUCT);
		} catch(Exception exception){
			
		}
		return report;
	}
	
	/**
	 * Writes the error report to a file
	 **/
	protected void saveDebugReport(JSONObject bugReport)
	{
		try{
			// MODE_PRIVATE without append truncates the file, so a new report replaces any earlier
			// unsent one.
			FileOutputStream theFile = mApp.openFileOutput(TAG,Context.MODE_PRIVATE);
			theFile.write(bugReport.toString().getBytes());
			theFile.close();
			// The file is removed only on an ok reply; otherwise it stays for the next
			// loadDebugReport. I/O errors are ignored.
			if (send(bugReport))
			{
				mApp.getFileStreamPath(TAG).delete();
			}
		}
		catch(IOException exception)
		{
		}
	}
	
	/**
	 * Checks to see if we have an existing error report
	 **/
	public void loadDebugReport()
	{
		File aFile = mApp.getFileStreamPath(TAG);
		if (aFile.exists())
		{
			// Lines are joined without separators, which is enough for the single-line JSON that
			// saveDebugReport writes.
			StringBuilder theTrace = new StringBuilder(2048);
			try{
				BufferedReader theReader = new BufferedReader(new InputStreamReader(new FileInputStream(aFile)));
				String theLine=null;
				while ((theLine=theReader.readLine())!=null){
					theTrace.append(theLine);
				}
				theReader.close();
				debugReport = (JSONObject)new JSONTokener(theTrace.toString()).nextValue();
				if (send(debugReport)) aFile.delete(); // we're clear
			}
			catch(JSONException exception){
				aFile.delete(); // an unreadable report can never be sent
			}
			catch(FileNotFoundException exception){
			}
			catch(IOException exception){
			}
		}
	}
	
	@Override
	public void run() {
		loadDebugReport();
	}
	
	public void done()
	{
		debugReport = null;
	}
	
	/**
	 * Needs an adapter that is already open. On the first run it generates a random UUID and
	 * stores it, so later runs reuse the same id.
	 */
	void loadDeviceInfo(DbAdapter mDbHelper)
	{
		deviceId=mDbHelper.getProperty("com.cysato.android.KEY_DEVICEID");
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			mDbHelper.saveProperty("com.cysato.android.KEY_DEVICEID", deviceId);
		}
	}
	
	public boolean send(JSONObject report)
	{
		// The result is true only if the server replies with an ok result.
		boolean success=false;
		try {
			// The body is form-encoded: each value passes through URLEncoder, and userdata and
			// crashdata carry whole JSON objects as text.
			StringBuilder sb = new StringBuilder(2048);
			sb.append("appid=").append(URLEncoder.encode(appId));
			sb.append("&deviceid=").append(URLEncoder.encode(deviceId));
			sb.append("&platform=").append(URLEncoder.encode("android"));
			sb.append("&version=").append(URLEncoder.encode(String.valueOf(android.os.Build.VERSION.SDK_INT)));
			sb.append("&userdata=").append(URLEncoder.encode(userData.toString()));
			sb.append("&crashdata=").append(URLEncoder.encode(report.toString()));
			// A custom user agent that describes the OS version, API level and device.
			StringBuilder ua = new StringBuilder(1024);
			ua.append("Android Cysato 1.0; ");
			ua.append("OS Version: ").append(System.getProperty("os.version")).append("(");
			ua.append(android.os.Build.VERSION.INCREMENTAL).append(");");
			ua.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
			ua.append(";Device: ").append(android.os.Build.DEVICE);
			ua.append("; Model: ").append(android.os.Build.MODEL);
			ua.append(" (").append(android.os.Build.PRODUCT).append(")");
			URLClient client = new URLClient(ua.toString());
			String res = client.executePost(System.getProperty("cysato.reports", REPORT_BASE_URI)+MAX_VERSION,sb.toString());
			if (res != null)
			{
				// A reply that is not a JSON object, or that lacks result, leaves success false,
				// either through the catch block or through the checks below.
				JSONObject detail = (JSONObject)new JSONTokener(res).nextValue();
				if (detail.has("result")) {
					if ("ok".equals(detail.getString("result"))) {
						success=true;
					}
				}
				
			}
		}
		catch(Exception exception){
			// Every failure, from encoding through the network call to parsing, is logged at
			// verbose level and reported as false.
			Log.v(TAG,"Exception submitting report:"+exception.getMessage(),exception);
			success=false;
		}
		return success;
	}
}
