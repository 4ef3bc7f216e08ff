/*
 * Shows a themed exit confirmation dialog: the yes button finishes the hosting activity, and the
 * no button cancels the dialog and leaves the activity running.
 */
package de.sybemex.phoenixsee.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import de.alrovik.benthaus.R;

public class ExitDialogFragment extends DialogFragment {
	public ExitDialogFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
		dialog.setContentView(R.layout.dialog_exit);

		Button yesButton = (Button) dialog.findViewById(R.id.exit_yes_button);
		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		Button noButton = (Button) dialog.findViewById(R.id.exit_no_button);
		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This uses cancel, not dismiss, so the dialog ends the same way a back press
				// would end it.
				dialog.cancel();
			}
		});

		return dialog;
	}
}
