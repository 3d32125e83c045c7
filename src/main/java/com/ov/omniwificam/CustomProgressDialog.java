/*
 * Creates a centred progress dialog from the customprogressdialog layout that back and outside
 * touches cannot cancel. setMessage writes into its progressmsg label and returns the dialog so
 * the calls can be chained.
 */
package com.ov.omniwificam;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small centred dialog with a spinning progress bar and one line of text, shown for the
 * length of a background task.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Its callers dismiss it when their background task ends; back and outside touches do not.
		dialog.setCancelable(false);
		return dialog;
	}

	public CustomProgressDialog setMessage(String strMessage) {
		// The label exists only once the content view is set, which createDialog does first;
		// without it tvMsg is null and the message is not shown.
		TextView tvMsg = (TextView) findViewById(R.id.progressmsg);
		if (tvMsg != null)
			tvMsg.setText(strMessage);
		return this;
	}
}
