/*
 * Stand-in for the Google sign-in API of play-services-auth, which cannot be used beside
 * play-services-analytics 8.4.0 (that AAR already brings GoogleSignInOptions, GoogleSignInAccount,
 * GoogleSignInResult and GoogleApiClient, which are used as they are). Auth.GoogleSignInApi
 * implements it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);
}
