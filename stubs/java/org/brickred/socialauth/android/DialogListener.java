/*
 * Stand-in for the SocialAuth for Android sign-in listener, a sign-in service library that no
 * registry serves.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
