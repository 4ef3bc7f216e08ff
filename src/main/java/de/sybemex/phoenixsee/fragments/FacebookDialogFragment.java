/*
 * Shows a dialog for composing a post about a point of interest, previewing its picture and its
 * name, caption and description rendered from HTML. Before the dialog is created, the caller sets
 * the preview data, an optional listener and an optional window size. The send button hands the
 * typed text to the listener and dismisses the dialog, while the cancel button only cancels it.
 * Only the three text fields survive recreation through the saved state.
 */
package de.sybemex.phoenixsee.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrovik.benthaus.R;

public class FacebookDialogFragment extends DialogFragment {
	public interface FacebookDialogListener {
		public void onUpdateConfirm(CharSequence update);
	}

	private FacebookDialogListener listener;

	private int width;
	private int height;

	private CharSequence name, caption, description;
	private Bitmap picture;

	public FacebookDialogFragment() {
		super();

		// A value of -1 marks an unset size, and the window then keeps the layout's own
		// dimensions.
		width = -1;
		height = -1;

		// A no-op default, so pressing send works even when no listener was set.
		listener = new FacebookDialogListener() {
			@Override
			public void onUpdateConfirm(CharSequence update) {}
		};
	}

	public void setFacebookDialogListener(final FacebookDialogListener listener) {
		this.listener = listener;
	}

	public void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Call this before the dialog is created. Name, caption and description are converted with
	 * toString and parsed as HTML, so null values throw there; a recreated dialog takes them from
	 * its saved state.
	 */
	public void setPoi(CharSequence name, CharSequence caption, CharSequence description,
			Bitmap picture) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.picture = picture;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The picture is left out: it could make the saved state too large.
		outState.putCharSequence("name", name);
		outState.putCharSequence("caption", caption);
		outState.putCharSequence("description", description);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			name = savedInstanceState.getCharSequence("name");
			caption = savedInstanceState.getCharSequence("caption");
			description = savedInstanceState.getCharSequence("description");
		}
		final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
		dialog.setContentView(R.layout.dialog_facebook);

		final EditText postEditor = (EditText) dialog.findViewById(R.id.edit_facebook);

		ImageView imageView = (ImageView) dialog.findViewById(R.id.facebook_image);
		// After recreation the picture field is not restored and stays null, so the image view
		// shows no picture.
		imageView.setImageBitmap(picture);

		TextView textView = (TextView) dialog.findViewById(R.id.facebook_name);
		textView.setText(Html.fromHtml(name.toString()));

		textView = (TextView) dialog.findViewById(R.id.facebook_caption);
		textView.setText(Html.fromHtml(caption.toString()));

		textView = (TextView) dialog.findViewById(R.id.facebook_description);
		textView.setText(Html.fromHtml(description.toString()));

		final Button sendButton = (Button) dialog.findViewById(R.id.send_facebook);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The listener gets the editor's live Editable, not a copy. Dismissing right after
				// it ends the dialog without running the cancel path.
				listener.onUpdateConfirm(postEditor.getText());
				dialog.dismiss();
			}
		});

		final Button cancelButton = (Button) dialog.findViewById(R.id.cancel_facebook);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.cancel();
			}
		});

		// The size is applied only when both dimensions were set; setting just one leaves the
		// default size.
		if (width != -1 && height != -1) {
			dialog.getWindow().setLayout(width, height);
		}

		return dialog;
	}
}
