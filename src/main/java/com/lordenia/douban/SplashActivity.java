package com.lordenia.douban;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

/**
 * <p>Just show something in the begin </p>
 */
public class SplashActivity extends Activity {

	/**
	 * Sleeping time in the begin
	 */
	private static final long SPLASHTIME = 2000;
	
	/**
	 * Android connectivity service to check the network availability
	 */
	private ConnectivityManager connMgr;

	/**
	 * Inherited and implemented methods to do the initialization work
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    MobclickAgent.onError(this);
	    setContentView(R.layout.splash);
	    
	    connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
        new HostAvailabilityTask().execute();
	}
	
	/**
	 * Sleep some time and go to the main screen
	 */
	private void startActivity() {
		Thread splashThread = new Thread() {
			public void run() {
				int waited = 0;
				try {
					while (waited < SPLASHTIME) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException ex) {
					// interrupted: go on to the main screen right away
				} finally {
					Intent intent = new Intent();
					intent.setClassName("com.lordenia.douban", "com.lordenia.douban.AppMainActivity");
	            	startActivityForResult(intent, 1);
				}
			};
		};
		splashThread.start();
	}

	/**
	 * Finishes the splash screen once the main screen returns
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        if (requestCode == 1)
        	finish();
	}
	
	/**
	 * <p>Detect the network availability</p>
	 */
	public class HostAvailabilityTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * NetworkInfo used to detect the network availability
		 */
	    protected Boolean doInBackground(Void... params) {
	    	NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	
	    	if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected())) 
	    		return false;
	    	
	        return true;
	    }

	    /**
	     * <p>Do some useful work according to the status</p>
	     * When the status is false the network is not OK, the user is reminded to check it
	     * and the check runs again. If the status is true the main screen is started.
	     * @param result whether a network is connected
	     */
	    protected void onPostExecute(Boolean result) {
	    	if (result == false) {
				TextView splash_text = (TextView)findViewById(R.id.splash_text);
				splash_text.setText(SplashActivity.this.getString(R.string.network_not_available));
				new HostAvailabilityTask().execute();
	    	} else {
				TextView splash_text = (TextView)findViewById(R.id.splash_text);
				splash_text.setText(SplashActivity.this.getString(R.string.network_detected));
				findViewById(R.id.splash_progress).setVisibility(View.GONE);
				SplashActivity.this.startActivity();
	    	}
	    }
	    
	}
}
