/*
 * Stand-in for the Google sign-in API of play-services-auth (see Auth); the analytics AAR brings the
 * GoogleSignIn* classes and GoogleApiClient, used as they are.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Unlike GoogleSignInApi in play-services-auth, this stub lacks silentSignIn and revokeAccess.
 */
public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);
}
