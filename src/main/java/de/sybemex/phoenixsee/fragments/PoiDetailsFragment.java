/*
 * Shows one catalog entry: its title and text are rendered as styled HTML in a WebView, its detail
 * image is loaded into an ImageView, and buttons offer a gallery, email sharing, Facebook and
 * Twitter posts, the map and a way back to the list. The entry and the list of all entries must be
 * handed over through setProject before the view is created, since onCreateView reads them at
 * once; after a recreation onCreate restores them from the saved state. Each social share runs the
 * same chain: the adapter authorizes, its listener's onComplete builds a dialog, the dialog's
 * confirm callback posts through the adapter, and MessageListener reports the outcome as a toast.
 * The gallery, map, Facebook and Twitter actions first pass isConnected, which itself shows the
 * offline toast, so the callers simply do nothing when it fails.
 */
package de.sybemex.phoenixsee.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.HtmlBuilder;
import de.sybemex.phoenixsee.IntentNames;
import de.sybemex.phoenixsee.activities.GalleryActivity;
import de.sybemex.phoenixsee.models.Gallery;
import de.sybemex.phoenixsee.models.pois.CatalogEntry;
import de.sybemex.phoenixsee.update.ImageManager;
import de.sybemex.phoenixsee.update.LoadImageTask;
import de.sybemex.phoenixsee.update.LogoImageGetter;
import de.sybemex.phoenixsee.views.MapView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class PoiDetailsFragment extends Fragment {

  public static final String TAG = "details";
  /**
   * Tag under which both the Facebook and the Twitter dialog are added to the child fragment
   * manager.
   */
  private static final String SHARE_DIALOG_TAG = "twitter";

  public static final String POI_ID_KEY = "id";

  /**
   * The entry on display; it must be non-null before onCreateView runs, which dereferences it
   * without a check.
   */
  private CatalogEntry project;

  /**
   * All entries handed to the map alongside the current one; onSaveInstanceState copies it into an
   * ArrayList, so it must be set by then.
   */
  private List<CatalogEntry> allProjects;

  /**
   * The HTML page built in onCreateView and loaded into the web view.
   */
  private String content;
  private WebView webView;
  private ImageView imageView;

  private SocialAuthAdapter twitterAdapter;
  private SocialAuthAdapter facebookAdapter;

  /**
   * Shared by the image and the slideshow button; it is attached only when the entry has a
   * non-empty gallery.
   */
  private View.OnClickListener galleryListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      showGallery();
    }
  };

  /**
   * Set by setProject, read by wasReachedFromMap, reset by clearWasReachedFromMap and carried
   * across recreation through the saved state.
   */
  private boolean navigateFromMap = false;

  /**
   * Created with the fragment, so it is bound to that thread's looper; the Twitter error toast is
   * posted through it.
   */
  private final Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After a recreation the entry comes back from the saved state.
    if (savedInstanceState != null) {
      // The keys match those written in onSaveInstanceState; on a first creation nothing is
      // restored and setProject must be called from outside.
      setProject(savedInstanceState.getBoolean("from_map"), (CatalogEntry) savedInstanceState.getParcelable("project"),
              savedInstanceState.<CatalogEntry>getParcelableArrayList("projects"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("from_map", navigateFromMap);
    outState.putParcelable("project", project);
    // A Bundle stores only ArrayLists, so the list is copied into one.
    outState.putParcelableArrayList("projects", new ArrayList<CatalogEntry>(allProjects));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View result = inflater.inflate(R.layout.fragment_poi_details, null);

    imageView = (ImageView) result.findViewById(R.id.pd_imageView);
    webView = (WebView) result.findViewById(R.id.pd_document);

    HtmlBuilder creator = new HtmlBuilder();
    Button galleryButton = (Button) result.findViewById(R.id.button_diashow);

    // With an empty gallery no listener is attached, so tapping the image does nothing and the
    // button keeps the visibility the layout gives it.
    if (project.getGallery().equals(Gallery.EMPTY_GALLERY)) {
    } else {
      // It's ok to show the button here. Gallery will be loaded when it's
      // pressed
      galleryButton.setVisibility(View.VISIBLE);
      imageView.setOnClickListener(galleryListener);
      galleryButton.setOnClickListener(galleryListener);
    }

    // Setting up writer for style and begin writer
    int backgroundColor = getResources().getColor(R.color.page_background);
    int titleFontColor = getResources().getColor(R.color.page_title);
    int contentFontColor = getResources().getColor(R.color.page_content);
    int titleFontSize = getResources().getDimensionPixelSize(R.dimen.page_title_font_size);
    int contentFontSize = getResources().getDimensionPixelSize(R.dimen.page_content_font_size);

    // Colours come from resources and font sizes as pixel values, so the page follows the app
    // theme and screen density.
    creator.head(backgroundColor, titleFontColor, titleFontSize, contentFontColor, contentFontSize);
    creator.body(project.getDetailTitle(), project.getDetailText());

    content = creator.build();

    // The asset base URL lets relative references in the HTML resolve against the app's bundled
    // assets.
    webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);

    // Load the project image into the image view; an entry without one shows none.
    if (!project.getDetailImageUrl().isEmpty()) {
      LoadImageTask.newInstance(project, imageView).execute(new Void[] { null });
    }

    ImageButton emailButton = (ImageButton) result.findViewById(R.id.pm_button_email);
    emailButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // Does the text contain an image?
        if (project.getDetailText().contains("<img")) {

          // Yes, we load this image dynamically via LogoImageGetter
          final LogoImageGetter.ImageGetterListener logoListener = new LogoImageGetter.ImageGetterListener() {

            @Override
            public void onImageLoaded(final String location) {
              // SEND_MULTIPLE is used because this path can attach both a gallery image and the
              // loaded text image.
              final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
              intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
              intent.setType("text/plain");

              String greeting = getResources().getString(R.string.email_greeting);

              // The body is greeting, title and the detail text converted from HTML to styled
              // text, separated by newlines.
              CharSequence text = TextUtils.concat(greeting, "\n", project.getDetailTitle(), "\n",
                      Html.fromHtml(project.getDetailText()));

              intent.putExtra(Intent.EXTRA_TEXT, text);

              // There is no image at the Gallery
              if (project.getGallery().getImages().isEmpty()) {
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_intent_chooser_title)));
              } else {
                final Gallery.Image image = project.getGallery().getImages().get(0);
                LoadImageTask.newInstance(image, new LoadImageTask.LoadImageListener() {

                  @Override
                  public void onImageLoaded() {

                    // The file path ImageManager derives from the image URL; it is read only after
                    // the load callback has fired.
                    String path = ImageManager.getImagePath("image", image.getUrl());

                    Uri imgUri = Uri.fromFile(new File(path));

                    // The gallery image goes first, the text's image second.
                    ArrayList<Uri> uris = new ArrayList<Uri>(2);
                    // imgUri is image of gallery
                    uris.add(imgUri);
                    // this is the image of LogoImageGetter
                    Uri logoUri = Uri.fromFile(new File(location));
                    uris.add(logoUri);

                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    startActivity(Intent.createChooser(intent, getResources()
                                                               .getString(R.string.email_intent_chooser_title)));
                  }
                }).execute();
              }
            }
          };

          // The text is parsed only to load its image; the result is ignored
          Html.fromHtml(project.getDetailText(), new LogoImageGetter(logoListener), null);

        } else {
          // no, continue

          final Intent intent = new Intent(Intent.ACTION_SEND);
          intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
          intent.setType("text/plain");

          String greeting = getResources().getString(R.string.email_greeting);

          CharSequence text = TextUtils.concat(greeting, "\n", project.getDetailTitle(), "\n",
                  Html.fromHtml(project.getDetailText()));

          intent.putExtra(Intent.EXTRA_TEXT, text);

          // There is no image at the Gallery
          if (project.getGallery().getImages().isEmpty()) {
            startActivity(Intent.createChooser(intent, getResources()
                                                       .getString(R.string.email_intent_chooser_title)));
          } else {
            final Gallery.Image image = project.getGallery().getImages().get(0);
            // The chooser opens only once the first gallery image has been loaded, so the attached
            // file exists when the mail app reads it.
            LoadImageTask.newInstance(image, new LoadImageTask.LoadImageListener() {

              @Override
              public void onImageLoaded() {
                String path = ImageManager.getImagePath("image", image.getUrl());
                Uri imgUri = Uri.fromFile(new File(path));
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                startActivity(Intent.createChooser(intent, getResources()
                                                           .getString(R.string.email_intent_chooser_title)));
              }
            }).execute();
          }
        }
      }

    });

    ImageButton facebookButton = (ImageButton) result.findViewById(R.id.pm_button_facebook);

    // A new adapter is built each time the view is created, with FacebookListener receiving the
    // authorization result.
    facebookAdapter =
                    new SocialAuthAdapter(new FacebookListener());

    facebookButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (isConnected()) {
          facebookAdapter.authorize(getActivity(), SocialAuthAdapter.Provider.FACEBOOK);
        }
      }
    });

    ImageButton twitterButton = (ImageButton) result.findViewById(R.id.pm_button_twitter);

    twitterAdapter = new SocialAuthAdapter(new TwitterListener());

    // The callback URL from resources is registered for Twitter; the same string is also passed as
    // the link in the Facebook story.
    twitterAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, getResources()
                                                         .getString(R.string.twitter_callback_url));

    twitterButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (isConnected()) {
          twitterAdapter.authorize(getActivity(), SocialAuthAdapter.Provider.TWITTER);
        }
      }
    });

    Button backButton = (Button) result.findViewById(R.id.pd_button_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showList();
      }
    });

    final Button mapButton = (Button) result.findViewById(R.id.pd_map_navigator);

    mapButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isConnected()) {
          showMap();
        }
      }
    });

    return result;
  }

  /**
   * Shows the gallery of the current project
   */
  private void showGallery() {
    // When offline the toast from isConnected is the only feedback and no activity starts.
    if (isConnected()) {
      // Start GalleryActivity
      final Intent intent = new Intent(getActivity(), GalleryActivity.class);
      // Only the project id is passed.
      intent.putExtra(IntentNames.INTENT_GALLERY_ID, project.getId());
      startActivity(intent);
    }
  }

  /**
   * Returns the current project
   * 
   * @return the current project
   */
  public CatalogEntry getProject() {
    return project;
  }

  public boolean wasReachedFromMap() {
    return navigateFromMap;
  }

  public void clearWasReachedFromMap() {
    navigateFromMap = false;
  }

  /**
   * Sets the current project
   * 
   * @param project the current project
   */
  public void setProject(boolean navigateFromMap, CatalogEntry project, List<CatalogEntry> allProjects) {
    this.navigateFromMap = navigateFromMap;
    this.project = project;
    this.allProjects = allProjects;
  }

  /**
   * Returns to the list at the parent fragment
   */
  private void showList() {
    // With flags 0, popBackStack removes every child entry above the one named PoiListFragment.TAG
    // and keeps that entry, returning to the list.
    getParentFragment().getChildFragmentManager().popBackStack(PoiListFragment.TAG, 0);
  }

  /**
   * Shows the map and the current projects
   */
  private void showMap() {

    // The map view belongs to the activity's layout, not this fragment's, so it is looked up
    // through the activity.
    final MapView mapView = (MapView) getActivity().findViewById(R.id.main_map);

    mapView.setVisibility(View.VISIBLE);

    // The map is given the current entry together with the full list.
    mapView.setProjects(project, allProjects);
  }

  private boolean isConnected() {
    boolean result = true;
    final ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null NetworkInfo means there is no active network and counts as offline, the same as a
    // network that is not connected.
    final NetworkInfo info = manager.getActiveNetworkInfo();
    if ((info == null) || !info.isConnected()) {
      Toast.makeText(getActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
      result = false;
    }

    return result;
  }

  /** The view's bitmap, or null when it holds no BitmapDrawable. */
  private static Bitmap getBitmap(ImageView view) {
    // instanceof is false for a null drawable, so an empty view also yields null.
    return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
  }

  /**
   * Only onComplete acts; back, cancel and error are ignored, so a failed or aborted login shows
   * nothing.
   */
  private class FacebookListener implements DialogListener {

    @Override
    public void onBack() {
    }

    @Override
    public void onCancel() {
    }

    @SuppressLint("NewApi")
    @Override
    public void onComplete(Bundle values) {
      final FacebookDialogFragment dialog = new FacebookDialogFragment();

      // While the picture has not loaded, or is missing, the view holds no BitmapDrawable and the
      // dialog shows no picture.
      final Bitmap bitmap = getBitmap(imageView);

      // The screen size is read with getSize from API 13 on and with the older getWidth and
      // getHeight below that.
      final Point size = new Point();
      final Display display = getActivity().getWindowManager().getDefaultDisplay();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        display.getSize(size);
      } else {
        size.set(display.getWidth(), display.getHeight());
      }

      // The dialog spans the full width and half the height; a 1080 by 1920 screen gives 1080 by
      // 960.
      dialog.setSize(size.x, size.y / 2);

      dialog.setPoi(project.getDetailTitle(), getResources().getString(R.string.facebook_caption),
              project.getDetailText(), bitmap);

      // Allow the synchronous HTTP call on the main thread
      final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

      StrictMode.setThreadPolicy(policy);

      dialog.setFacebookDialogListener(new FacebookDialogFragment.FacebookDialogListener() {

        @Override
        public void onUpdateConfirm(CharSequence updateText) {
          // The story carries the typed text, the title, the caption, the detail text stripped to
          // plain text, the callback URL as link and the detail image URL as picture.
          facebookAdapter.updateStory(updateText.toString(), project.getDetailTitle(),
                  getResources().getString(R.string.facebook_caption), Html.fromHtml(project.getDetailText()).toString(),
                  getResources().getString(R.string.twitter_callback_url), project.getDetailImageUrl(),
                  new MessageListener());
        }
      });

      dialog.show(getChildFragmentManager(), SHARE_DIALOG_TAG);
    }

    @Override
    public void onError(SocialAuthError error) {
    }
  }

  /**
   * Turns the status of a share request into a toast; a failure reported through onError gets the
   * same toast as a bad status.
   */
  private final class MessageListener implements SocialAuthListener<Integer> {

    @Override
    public void onError(SocialAuthError e) {
      Toast.makeText(getActivity(), getResources().getString(R.string.share_failure), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onExecute(String provider, Integer status) {
      // Only 200, 201 and 204 count as success; the success toast appends the provider name, for
      // example ": twitter".
      if ((status.intValue() == HttpURLConnection.HTTP_OK) || (status.intValue() == HttpURLConnection.HTTP_CREATED)
              || (status.intValue() == HttpURLConnection.HTTP_NO_CONTENT)) {
        Toast.makeText(getActivity(), getResources().getString(R.string.share_success) + ": " + provider, Toast.LENGTH_LONG)
             .show();
      } else {
        Toast.makeText(getActivity(), getResources().getString(R.string.share_failure), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * onComplete loads the first gallery image before showing the tweet dialog, and onError reports
   * that the function is missing.
   */
  private class TwitterListener implements DialogListener {

    @Override
    public void onBack() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete(Bundle values) {

      // Only the first gallery image is loaded and offered with the tweet. An entry without
      // images tweets its text alone.
      final Gallery.Image image = project.getGallery().getImages().isEmpty() ? null
              : project.getGallery().getImages().get(0);
      // An off-screen view used only as the load target, so the bitmap can be read back with
      // getBitmap.
      final ImageView container = new ImageView(getActivity());

      final LoadImageTask.LoadImageListener onLoaded = new LoadImageTask.LoadImageListener() {

        @SuppressLint("NewApi")
        @Override
        public void onImageLoaded() {

          final TwitterDialogFragment dialog = new TwitterDialogFragment();

          // null when the image did not load
          final Bitmap bitmap = getBitmap(container);

          dialog.setPoi(project.getDetailTitle(), bitmap);

          final Point size = new Point();
          final Display display = getActivity().getWindowManager().getDefaultDisplay();

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
          } else {
            size.set(display.getWidth(), display.getHeight());
          }

          dialog.setSize(size.x, size.y / 2);

          dialog.setTwitterDialogListener(new TwitterDialogFragment.TwitterDialogListener() {

            @Override
            public void onUpdateConfirm(CharSequence twitterText) {
              try {

                // A non-null bitmap implies the image was not null, because the direct call below
                // leaves the container empty.
                if (bitmap != null) {
                  twitterAdapter.uploadImageAsync(twitterText.toString(), image.getUrl(), bitmap, 100,
                          new MessageListener());
                } else {
                  // Without a bitmap only the text is posted as a status update.
                  twitterAdapter.updateStatus(twitterText.toString(), new MessageListener(), false);
                }

              } catch (Exception ex) {
              }
            }
          });

          dialog.show(getChildFragmentManager(), SHARE_DIALOG_TAG);
        }
      };
      // Without a gallery image the callback runs at once; the container is empty, so the dialog
      // shows no picture and the tweet is text only.
      if (image == null) {
        onLoaded.onImageLoaded();
      } else {
        LoadImageTask.newInstance(image, container, onLoaded).execute();
      }
    }

    @Override
    public void onError(SocialAuthError error) {
      // The toast is posted through the handler so that it is shown on the handler's thread,
      // whichever thread calls onError.
      handler.post(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(getActivity(), R.string.missing_function, Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}
