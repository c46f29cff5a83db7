/*
 * Notification service that opens MainChoose through its base class.
 */
package com.brisatix;

import com.obvotra.components.notifications.GcmIntentService;

public class SuperBannerIntentService extends GcmIntentService {

	public SuperBannerIntentService(){
		
		activity = MainChoose.class;
		
	}
	
}
