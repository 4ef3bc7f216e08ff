/*
 * Stand-in for the SocialAuth for Android result listener, a sign-in service library that no
 * registry serves.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

    void onExecute(String provider, T t);

    void onError(SocialAuthError e);
}
