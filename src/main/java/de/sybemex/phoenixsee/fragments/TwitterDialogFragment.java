package de.sybemex.phoenixsee.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import de.alrovik.benthaus.R;

/**
 * Displays a dialog to enter a twitter status update. Confirmation of the dialog is passed to a
 * {@link TwitterDialogListener}.
 */
public class TwitterDialogFragment extends DialogFragment {

    /**
     * The length filter also applies to the prefilled text set below. For example, 120 characters
     * of text plus a space plus a 30-character URL (151 in total) are cut to 140, which drops the
     * last 11 characters of the URL.
     */
    private static final int TWEET_LENGTH = 140;

    public interface TwitterDialogListener {
        public void onUpdateConfirm(CharSequence text);
    }

    /**
     * -1 means unset. The window size is applied only when both width and height have been set.
     */
    private int width = -1;

    private int height = -1;

    /** Notified on user confirmation. **/
    private TwitterDialogListener listener = new TwitterDialogListener() {
        @Override
        public void onUpdateConfirm(CharSequence text) {
            //on default do nothing.
        }
    };

    private Bitmap bitmap;
    private CharSequence text;

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void setTwitterDialogListener(TwitterDialogListener listener) {
        this.listener = listener;
    }

    /**
     * These values are read only in onCreateDialog, so they must be set before the dialog is
     * shown. A null text appears as the word "null" in the status.
     */
    public void setPoi(CharSequence text, Bitmap bitmap) {
        this.text = text;
        this.bitmap = bitmap;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // set the layout:
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_twitter);

        final EditText tweetEditor = (EditText) dialog.findViewById(R.id.edit_tweet);

        // set the filter:
        tweetEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(TWEET_LENGTH) });

        //set status text:
        tweetEditor.setText(text + " " + getResources().getString(R.string.twitter_callback_url));

        // set the preview image:
        ImageView image = (ImageView) dialog.findViewById(R.id.tweet_image);
        image.setImageBitmap(bitmap);

        // listen for the two possible buttons, and notify the listener if the user
        // confirmed the action:
        Button confirm = (Button)dialog.findViewById(R.id.send_tweet);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the editor's current text, including any edits the user
                // made.
                listener.onUpdateConfirm(tweetEditor.getText());
                dialog.dismiss();
            }
        });

        Button cancel = (Button)dialog.findViewById(R.id.cancel_tweet);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling never notifies the listener.
                dialog.cancel();
            }
        });

        //If a size was set, apply it to the dialog window:
        if(width != -1 && height != -1)
        {
            dialog.getWindow().setLayout(width, height);
        }

        return dialog;
    }
}
