/*
 * Notification receiver that only points the base receiver at SuperBannerIntentService.
 */
package com.brisatix;

import com.obvotra.components.notifications.GcmBroadcastReceiver;

public class SuperBannerBroadcastReceiver extends GcmBroadcastReceiver {

	public SuperBannerBroadcastReceiver(){
		
		serviceClass = SuperBannerIntentService.class;
		
	}
	
}
