/*
 * Splash screen whose next activity is set to MainChoose before the base splash setup runs.
 */
package com.brisatix;

import android.os.Bundle;

import com.obvotra.components.activities.SplashActivity;

public class Splash extends SplashActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Must come before super.onCreate so the base class knows where to continue.
		super.setNextActivity(MainChoose.class);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
