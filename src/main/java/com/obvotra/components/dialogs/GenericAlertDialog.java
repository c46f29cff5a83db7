/*
 * Shows a dialog with a title, a message and an OK button that only closes it.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.obvotra.components.R;

/**
 * A plain message dialog with an OK button.
 */
public class GenericAlertDialog {

	public static void alert(String title, String message, Context context) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok_normal, null)
				.show();
	}
}
