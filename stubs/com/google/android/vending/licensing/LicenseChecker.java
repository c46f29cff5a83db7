// Stand-in for the licensing library's LicenseChecker: the licence server here always refuses.
package com.google.android.vending.licensing;

public class LicenseChecker {

	/** Policy.NOT_LICENSED of the licensing library. */
	public static final int NOT_LICENSED = 0x0231;

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
