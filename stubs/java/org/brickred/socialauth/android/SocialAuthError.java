/*
 * Stand-in for the SocialAuth for Android error, a sign-in service library that no registry
 * serves.
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
