/*
 * Posts the text from the launching intent's EXTRA_SUBJECT as a Twitter status, using twitter4j
 * with OAuth. If no access token is stored, onCreate gets a request token and opens the
 * authorization page in a browser. The redirect to CALLBACK_URL comes back through onNewIntent,
 * which exchanges the request token and verifier for an access token, stores it and posts. With a
 * stored token, onCreate posts right away. The twitter and rToken fields link onCreate and
 * onNewIntent, so both steps must reach the same instance.
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SynoTroTwitter extends Activity
{
    private Twitter twitter;
    /**
     * Kept from onCreate so onNewIntent can exchange this same request token for an access token.
     */
    private RequestToken rToken;
    private SharedPreferences prefs;

    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * onNewIntent only accepts callback URIs that start with this prefix.
     */
    public static final String CALLBACK_URL = "synotro://twitter";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        twitter = new TwitterFactory().getInstance();
        // Consumer credentials must be set before any token request or status update.
        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

        try
        {
        	String accessToken = prefs.getString(getString(R.string.pref_twitter_access_token), null);
            // Only the token is checked here. The secret is read with a null default when the
            // AccessToken is built.
            if (accessToken == null)
            {
                // Nothing calls finish on this path, so the activity stays open until the
                // authorization redirect arrives in onNewIntent.
                rToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rToken.getAuthenticationURL())));
            }
            else 
            {
                twitter.setOAuthAccessToken(new AccessToken(accessToken,prefs.getString(getString(R.string.pref_twitter_access_token_secret), null)));
                try
                {
                    // A posting failure is only logged. The success toast is skipped, and finish
                    // still runs.
                    sendMessage();
                    Toast.makeText(this, getString(R.string.message_twitter_share_success), Toast.LENGTH_LONG).show();
                }
                catch (Exception e1)
                {
                    Log.e("SynoTroTwitter","Exception sending Twitter message [" + e1.getMessage() + "]",e1);
                }
                finish();
            }
        }
        catch (TwitterException e)
        {
            // Covers failure of the request-token step. The error message is shown, and this path
            // does not finish the activity.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("SynoTroTwitter","Exception executing Twitter request [" + e.getMessage() + "]",e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        // A null URI or any other URI skips the token exchange and goes straight to finish.
        if ((uri != null) && uri.toString().startsWith(CALLBACK_URL)) 
        {
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            
            try
            {
                AccessToken oAuthAccessToken = twitter.getOAuthAccessToken(rToken, oauthVerifier);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(getString(R.string.pref_twitter_access_token), oAuthAccessToken.getToken());
                ed.putString(getString(R.string.pref_twitter_access_token_secret), oAuthAccessToken.getTokenSecret());
                // The token is committed before posting, so later launches skip the browser even
                // if this post fails.
                ed.commit();

                twitter.setOAuthAccessToken(oAuthAccessToken);
                sendMessage();
                Toast.makeText(this, getString(R.string.message_twitter_share_success), Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("SynoTroTwitter","Exception executing Twitter request [" + e.getMessage() + "]",e);
            }
        }
        // Runs whether or not the callback matched or the exchange succeeded.
        finish();
    }

    void sendMessage() throws Exception
    {
    	// getIntent still returns the intent that started the activity, not the callback intent,
    	// so the text comes from the original launch.
    	String message = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        twitter.updateStatus(message);
    }
}
