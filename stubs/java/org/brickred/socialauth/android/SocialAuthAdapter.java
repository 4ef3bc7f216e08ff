/*
 * Plain stand-in for the SocialAuth for Android adapter, a sign-in service library that no
 * registry serves; nothing reaches Facebook or Twitter. authorize signs in at once and reports
 * onComplete on the main thread. Each post is kept in POSTS with all that the call handed it and
 * reported to its listener as status 200 with the provider's name.
 */
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK, TWITTER
    }

    /** One kept post: the provider, the adapter method and the arguments it was handed. */
    public static final class Post {
        public final String provider;
        public final String method;
        public final List<Object> arguments;

        private Post(String provider, String method, Object... arguments) {
            this.provider = provider;
            this.method = method;
            this.arguments = Arrays.asList(arguments);
        }
    }

    public static final List<Post> POSTS = new ArrayList<Post>();

    private final DialogListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String provider;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void addCallBack(Provider provider, String callbackUrl) {
        // the stand-in signs in without a callback
    }

    public void authorize(Context context, Provider provider) {
        this.provider = provider.name().toLowerCase();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new Bundle());
            }
        });
    }

    public void updateStory(String message, String name, String caption, String description, String link,
            String picture, SocialAuthListener<Integer> listener) {
        post(listener, "updateStory", message, name, caption, description, link, picture);
    }

    public void uploadImageAsync(String message, String fileName, Bitmap bitmap, int quality,
            SocialAuthListener<Integer> listener) {
        post(listener, "uploadImageAsync", message, fileName, bitmap, quality);
    }

    public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareAll) {
        post(listener, "updateStatus", message, shareAll);
    }

    private void post(SocialAuthListener<Integer> listener, String method, Object... arguments) {
        POSTS.add(new Post(provider, method, arguments));
        listener.onExecute(provider, 200);
    }
}
