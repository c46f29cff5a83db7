/*
 * Shows the splash layout and, after DELAY milliseconds, starts nextActivity and finishes itself.
 * The delayed start goes through handler and is removed in onDestroy, so leaving the splash early
 * does not start the next screen.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obvotra.components.R;

/**
 * Shows the splash layout for a moment, then starts the next activity and finishes.
 */
public class SplashActivity extends Activity {

	/**
	 * Milliseconds the splash stays: 2 s.
	 */
	private static final int DELAY = 2000;
	private Class<?> nextActivity;
	private Handler handler = new Handler();

	private Runnable next = new Runnable() {
		public void run() {
			startActivity(new Intent(SplashActivity.this, nextActivity));
			finish();
		}
	};

	/**
	 * Has to be called before the delay runs out, because next reads nextActivity only when it
	 * fires.
	 */
	public void setNextActivity(Class<?> next) {
		nextActivity = next;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		handler.postDelayed(next, DELAY);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(next);
		super.onDestroy();
	}
}
