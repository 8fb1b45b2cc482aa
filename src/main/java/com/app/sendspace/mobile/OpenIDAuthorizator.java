/*
 * Loads the authorization URL passed in the intent into a full-screen WebView and watches for
 * navigation to a fixed callback address. When that address appears, the WebViewClient takes
 * either the text after the callback prefix or the error value and posts it to SSMessageHandler as
 * message 602. processOAuth then returns that data, with the original URL, as the activity result
 * and finishes. Other URLs load normally in the WebView.
 */
package com.app.sendspace.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.framework.fm.ipc.IPCMessage;

import java.lang.ref.WeakReference;

public class OpenIDAuthorizator extends Activity {

	private final static String SS_CALLBACK_URL = "http://www.sendspace.com/openid/auth.php";
	private SSMessageHandler handler = null;
	private String authURL = null;
	private final String errorMarker = "error=";
	WebView webview = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new SSMessageHandler(this);
		authURL = getIntent().getStringExtra("authURL");
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
		webview = new WebView(this);
		setContentView(webview);
		
		webview.getSettings().setJavaScriptEnabled(true);
		
		webview.setVisibility(View.VISIBLE);
		
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100 and Activity.setProgress takes 0 to
				// 10000, hence the factor 100.
				setProgress(progress * 100);
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
			private String extractCodeFromUrl(String url)
			{
				// Drops the callback prefix plus one more character, so prefix?code=abc gives
				// code=abc.
				return url.substring(SS_CALLBACK_URL.length() + 1, url.length());
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("Loading : " + url.split("\\?")[0]);
				boolean managed = false;
				if (url.startsWith(SS_CALLBACK_URL)) 
				{
					managed = true;
					String authData = "error= Unknown Error"; 
					boolean authResult = false;
					
					// Success needs a query string and no error= marker. An error= value is cut at
					// the next &, so error=denied&x=1 gives denied. A callback with neither keeps
					// the default error text and false.
					if ( url.indexOf("?") != -1 && url.indexOf(errorMarker) == -1 )
					{
						authData = extractCodeFromUrl(url);
						Log.d("sendspace", "Try logging with callback data"); 
						authResult = true;
					} 
					else if ( url.indexOf("error=") != -1) 
					{
						authResult = false;
						authData = url.substring(url.indexOf("error=") + "error=".length(), url.length() );
						int endPos = authData.indexOf('&');
						endPos = (endPos == -1? authData.length() : endPos);
						authData = authData.substring(0,endPos);
						
					}
					Bundle result = new Bundle();
					result.putString("OAuthData", authData);
					result.putBoolean("OAuthResult", authResult );
					IPCMessage.Send(handler, 602, result);
				}
				
				// Returning true keeps the WebView from loading the callback page itself.
				return managed;
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				System.out.println("Finished : " + url);
			}
			
			@Override
			public void onLoadResource( WebView view, String url){
				super.onLoadResource(view, url);
			}
		});
		
		System.out.println("Loading : " + authURL);
		webview.loadUrl(authURL);
		
	}
	
	
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);		
	}
		
	void processOAuth(Bundle result)
	{
		Intent resultIntent = new Intent(this, Login.class);
		Bundle forward = new Bundle();
		forward.putString("OAuthData", result.getString("OAuthData"));
		forward.putString("OAuthURL", authURL);
		
		resultIntent.putExtras(forward);
		
		// OK or CANCELED follows OAuthResult; the extras carry the extracted data and the starting
		// URL in both cases.
		setResult((result.getBoolean("OAuthResult") ? RESULT_OK : RESULT_CANCELED), resultIntent);
		finish();
	}

	static class SSMessageHandler extends Handler {
		/**
		 * Weak reference so a pending message does not keep a finished activity alive; such
		 * messages are ignored once it is collected.
		 */
		WeakReference<OpenIDAuthorizator> mAct;

		SSMessageHandler(OpenIDAuthorizator act) {
			mAct = new WeakReference<OpenIDAuthorizator>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			OpenIDAuthorizator innerAct = mAct.get();

			if (innerAct != null)
				switch (msg.what) {
				/*** IPC ***/

				case 602:
					innerAct.processOAuth(msg.getData());
					break;
				}
		}
	}
}
