// Stand-in for the support library's ActionBar: hands every call on to the platform android.app.ActionBar.
package android.support.v7.app;

import android.widget.SpinnerAdapter;

@SuppressWarnings("deprecation")
public class ActionBar {

	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
	public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;
	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

	public interface OnNavigationListener {
		boolean onNavigationItemSelected(int itemPosition, long itemId);
	}

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void hide() { bar.hide(); }
	public void setTitle(CharSequence title) { bar.setTitle(title); }
	public void setLogo(int resId) { bar.setLogo(resId); }
	public void setDisplayShowTitleEnabled(boolean show) { bar.setDisplayShowTitleEnabled(show); }
	public void setDisplayUseLogoEnabled(boolean useLogo) { bar.setDisplayUseLogoEnabled(useLogo); }
	public void setNavigationMode(int mode) { bar.setNavigationMode(mode); }
	public void setSelectedNavigationItem(int position) { bar.setSelectedNavigationItem(position); }

	public void setListNavigationCallbacks(SpinnerAdapter adapter, final OnNavigationListener callback) {
		bar.setListNavigationCallbacks(adapter, new android.app.ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				return callback.onNavigationItemSelected(itemPosition, itemId);
			}
		});
	}
}
