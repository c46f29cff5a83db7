// Stand-in for the licensing library's LicenseCheckerCallback (the licence server's answer).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);
}
