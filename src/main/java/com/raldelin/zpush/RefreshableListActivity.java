package com.raldelin.zpush;

import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Class that represents an activity providing a ListView which can regularly be 
 * updated with new data.
 */
public abstract class RefreshableListActivity extends SherlockListActivity {
	/**
	 * Static flags shared by every subclass. Whichever list activity is running consumes them;
	 * flags set while paused wait until the next resume.
	 */
	private static boolean messageRecieved = false;
	private static boolean requestresume = false;
	
	private Handler refreshHandler = new Handler();
	/**
	 * Poll period in milliseconds.
	 */
	private int refreshInterval = 1000;
	
	private final Runnable runnable = new Runnable() {
		public void run() {
			// Each flag is cleared before its update, so a flag set during the update triggers
			// another cycle.
			if(messageRecieved) {
				messageRecieved = false;
				
				findViewById(android.R.id.content).invalidate();
				onHandlerUpdate();
			}
			
			if(requestresume) {
				requestresume = false;
				
				findViewById(android.R.id.content).invalidate();
				// onResume starts the cycle again, so this run posts no next one.
				onResume();
				return;
			}
			
			refreshHandler.postDelayed(runnable, refreshInterval);
		}
	};
	
	/**
	 * Triggers the resuming of activities. Calls onResume method on next refresh cycle
	 */
	public static void requestResume(boolean requestresume) {
		RefreshableListActivity.requestresume = requestresume;
	}
	
	/**
	 * Method that indicates recieving of new messages
	 */
	public static void setMessageRecieved(boolean messageRecieved) {
		RefreshableListActivity.messageRecieved = messageRecieved;
	}
	
	/**
	 * Overrides androids default onCreate method and starts handler
	 * 
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startRefreshHandler();
	}
	
	/**
	 * Overrides androids default onResume method and starts handler
	 * 
	 * @see android.app.ListActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		startRefreshHandler();
	}
	
	/**
	 * Overrides androids default onDestroy method and stops handler
	 * 
	 * @see android.app.ListActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		refreshHandler.removeCallbacks(runnable);
	}
	
	/**
	 * Overrides androids default onPause method and stops handler
	 * 
	 * @see android.app.ListActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		refreshHandler.removeCallbacks(runnable);
	}
	
	/**
	 * Starts refresh handler
	 */
	private void startRefreshHandler() {
		// onCreate and onResume both call this. Removing pending runs first keeps them from
		// starting two loops; the first run is immediate.
		refreshHandler.removeCallbacks(runnable);
		refreshHandler = new Handler();
		refreshHandler.postDelayed(runnable, 0);
	}

	protected abstract void onHandlerUpdate();
}
