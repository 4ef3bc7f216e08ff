/*
 * Shows one gallery image, read from the fragment arguments, in a full-size zoomable view whose
 * content loads through a background task. Clicks on the image go to each listener registered with
 * addOnImageClickListener, in the order the listeners were added.
 */
package de.sybemex.phoenixsee.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import de.sybemex.phoenixsee.models.Gallery;
import de.sybemex.phoenixsee.update.LoadImageTask;
import de.sybemex.phoenixsee.views.TouchImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryImageFragment extends Fragment {
	public static final String IMAGE_ARGUMENT_KEY = "image";

	private final List<OnClickListener> listeners;
	private Gallery.Image image;

	public GalleryImageFragment() {
		super();

		// Registered listeners live only in this instance and are not saved, so a recreated
		// fragment starts with none.
		listeners = new ArrayList<OnClickListener>(1);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The arguments must contain the image under IMAGE_ARGUMENT_KEY before the fragment
		// attaches, because onCreateView uses it to start the load.
		image = getArguments().getParcelable(IMAGE_ARGUMENT_KEY);
	}

	public void addOnImageClickListener(OnClickListener listener) {
		listeners.add(listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TouchImageView imageView = new TouchImageView(getActivity());
		imageView.setMaxZoom(4);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (OnClickListener listener : listeners) {
					listener.onClick(v);
				}
			}
		});

		LoadImageTask.newInstance(image, imageView).execute();
		return imageView;
	}
}
