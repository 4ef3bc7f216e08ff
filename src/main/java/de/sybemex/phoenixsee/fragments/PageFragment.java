/*
 * Shows one content page. The page comes from the fragment arguments, is turned into an HTML
 * document using colors and font sizes from resources, and is rendered in a WebView with an
 * optional header image above it. Link taps never navigate the WebView: contact cards are
 * downloaded and other links go to whatever app handles them. An about page also shows the app
 * version, the last update time and a button that starts a forced update. The header bitmap is
 * kept through a soft reference when the view is recreated and is recycled when the fragment is
 * destroyed.
 */
package de.sybemex.phoenixsee.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.HtmlBuilder;
import de.sybemex.phoenixsee.IntentNames;
import de.sybemex.phoenixsee.activities.UpdateActivity;
import de.sybemex.phoenixsee.database.WebConfiguration;
import de.sybemex.phoenixsee.models.Page;
import de.sybemex.phoenixsee.update.DownloadContactTask;
import de.sybemex.phoenixsee.update.LoadImageTask;

import java.lang.ref.SoftReference;

public class PageFragment extends Fragment {
	private static final String ENCODING = "utf-8";
	private static final String MIME_TYPE = "text/html";

	public static final String PAGE_ARGUMENT_KEY = "page";

	private String pageContent, version, timestamp;
	private Page page;
	private WebView webView;
	private ImageView imageView;

	/**
	 * Set in onDestroyView and read by setupImageView. The garbage collector may clear it, and the
	 * header is then loaded again.
	 */
	private SoftReference<Bitmap> bitmapReference;

	public PageFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The HTML, version and timestamp are built once per attach, before onCreateView needs
		// them. The arguments must carry the page under PAGE_ARGUMENT_KEY.
		page = getArguments().getParcelable(PAGE_ARGUMENT_KEY);

		HtmlBuilder creator = new HtmlBuilder();
		int backgroundColor = getResources().getColor(R.color.page_background);
		int titleFontColor = getResources().getColor(R.color.page_title);
		int contentFontColor = getResources().getColor(R.color.page_content);
		int titleFontSize = getResources().getDimensionPixelSize(R.dimen.page_title_font_size);
		int contentFontSize = getResources().getDimensionPixelSize(R.dimen.page_content_font_size);

		creator.head(backgroundColor, titleFontColor, titleFontSize, contentFontColor, contentFontSize);
		creator.body(page.getTitle(), page.getContent());
		pageContent = creator.build();

		version = getVersionText(activity);
		timestamp = getTimestampText();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_page, null);

		imageView = (ImageView) result.findViewById(R.id.page_headerImage);
		setupImageView();

		webView = (WebView) result.findViewById(R.id.page_document);
		// The asset base URL lets relative references in the page HTML resolve to files bundled in
		// the app's assets folder.
		webView.loadDataWithBaseURL("file:///android_asset/", pageContent, MIME_TYPE, ENCODING, null);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Because the method returns true at the end, the WebView never follows any link
				// itself. This branch downloads URLs ending in .vcf into the app's external files
				// directory.
				if (url.endsWith(".vcf")) { // contact card
					String path = getActivity().getExternalFilesDir(null).getAbsolutePath();
					new DownloadContactTask(url, path, getActivity()).execute();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						// If no installed app handles the URL, the tap is silently ignored.
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no application available to open this link
					}
				}

				return true;
			}
		});

		if (page.isAboutPage()) {
			TextView versionView = (TextView) result.findViewById(R.id.page_version);
			versionView.setText(version);
			versionView.setVisibility(View.VISIBLE);

			TextView timestampView = (TextView) result.findViewById(R.id.page_timestamp);
			timestampView.setText(timestamp);
			timestampView.setVisibility(View.VISIBLE);

			Button updateButton = (Button) result.findViewById(R.id.button_update);
			updateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without an active connection, isConnected shows a toast and nothing else
					// happens. Otherwise UpdateActivity is started with the forced-update flag and
					// this activity finishes.
					if (isConnected()) {
						Intent intent = new Intent(getActivity(), UpdateActivity.class);
						intent.putExtra(IntentNames.INTENT_FORCE_UPDATE, true);
						startActivity(intent);

						getActivity().finish();
					}
				}
			});
			updateButton.setVisibility(View.VISIBLE);
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView is resumed and paused together with the fragment, so it can stop its
		// processing while the page is hidden.
		webView.onResume();
	}

	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The header bitmap is kept softly so a recreated view can reuse it instead of loading it
		// again. A drawable that is not a BitmapDrawable, or none (not loaded or missing), is skipped.
		if (imageView.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			bitmapReference = new SoftReference<Bitmap>(bitmap);
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}

		// Recycles the header bitmap to free its memory once the fragment is destroyed. It is the
		// same bitmap that the soft reference from onDestroyView points to.
		if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			bitmap.recycle();
		}

		super.onDestroy();
	}

	private void setupImageView() {
		// A bitmap still held by the soft reference is shown directly. Otherwise the header is
		// loaded again, but only when the page has a header URL, so pages without one keep an
		// empty image view.
		Bitmap bitmap = bitmapReference == null ? null : bitmapReference.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (page.getHeaderUrl() != null) {
			LoadImageTask.newInstance(page, imageView).execute((Void) null);
		}
	}

	private boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// Having no active network and having an active network that is not connected both count
		// as offline.
		if (network == null || !network.isConnected()) {
			Toast.makeText(getActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG)
					.show();

			return false;
		}

		return true;
	}

	private String getVersionText(Activity activity) {
		String result;
		try {
			// Builds text such as "Version: 2.1+5" from the localized label, the package version
			// name and the config_version resource.
			String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			Resources res = getResources();
			StringBuilder versionBuilder = new StringBuilder();
			versionBuilder.append(res.getString(R.string.version));
			versionBuilder.append(": ");
			versionBuilder.append(versionName);
			versionBuilder.append("+");
			versionBuilder.append(res.getString(R.integer.config_version));
			result = versionBuilder.toString();
		} catch (NameNotFoundException e) {
			// If the package info cannot be found, the version line is left empty.
			result = "";
		}

		return result;
	}

	private String getTimestampText() {
		String result = "";
		try {
			// A NullPointerException during the lookup leaves the timestamp text empty instead of
			// failing the attach.
			String timestamp = WebConfiguration.INSTANCE.getValue(WebConfiguration.LAST_UPDATED_AT);
			StringBuilder timestampBuilder = new StringBuilder();
			timestampBuilder.append(getResources().getString(R.string.last_updated_at));
			timestampBuilder.append(": ");
			timestampBuilder.append(timestamp);
			result = timestampBuilder.toString();
		} catch (NullPointerException e) {}

		return result;
	}
}
