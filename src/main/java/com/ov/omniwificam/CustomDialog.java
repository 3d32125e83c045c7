/*
 * Builds a themed Dialog around a layout the caller supplies. The Builder collects a title, a
 * message, the content view and two button texts with their listeners; create() then finds
 * optional child views in that layout by id and fills them. setView must be called before
 * create(), because create() searches contentView directly. Every setter returns the builder, so
 * the calls can be chained.
 */
package com.ov.omniwificam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog whose whole content is the view given to the builder. The builder fills the title,
 * message and the two buttons where that view has them.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Each child view is optional, so a layout without a title, message or button id is
		 * skipped for that part. A null message or a null button text hides that view with GONE so
		 * it takes no room, while a null title is passed to setText as it is.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
			TextView titleView = (TextView) contentView.findViewById(R.id.title);
			if (titleView != null)
				titleView.setText(title);
			TextView messageView = (TextView) contentView.findViewById(R.id.message);
			if (messageView != null) {
				if (message != null)
					messageView.setText(message);
				else
					messageView.setVisibility(View.GONE);
			}
			bindButton(dialog, R.id.positiveButton, positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, R.id.negativeButton, negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(contentView);
			return dialog;
		}

		/**
		 * The same wiring serves both buttons. Here which is the DialogInterface constant handed
		 * to the listener, so one listener can tell the two buttons apart.
		 */
		private void bindButton(final CustomDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) contentView.findViewById(id);
			if (button == null)
				return;
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without a listener the button just dismisses the dialog. With a listener,
					// dismissing is left to it, so a listener that does not call dismiss keeps the
					// dialog open.
					if (listener != null)
						listener.onClick(dialog, which);
					else
						dialog.dismiss();
				}
			});
		}
	}
}
