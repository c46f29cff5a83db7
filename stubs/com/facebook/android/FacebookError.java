// Stand-in for the Facebook SDK's FacebookError: not an Exception, as callers catch it beside one.
package com.facebook.android;

public class FacebookError extends Throwable {

	public FacebookError(String message) {
		super(message);
	}
}
