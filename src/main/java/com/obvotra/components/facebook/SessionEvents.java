/*
 * A static register of login and logout listeners that calls them in order when LoginButton
 * reports a login or logout. Listeners are only ever added, so they stay registered for the life
 * of the process.
 */
package com.obvotra.components.facebook;

import java.util.LinkedList;

/**
 * Passes login and logout to the registered listeners.
 */
public class SessionEvents {

	/**
	 * Static and never emptied: a listener stays registered, and adding it twice makes it run
	 * twice.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	/**
	 * Calls the listeners on the caller's thread in the order they were added.
	 */
	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners)
			listener.onAuthSucceed();
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners)
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners)
			listener.onLogoutFinish();
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
