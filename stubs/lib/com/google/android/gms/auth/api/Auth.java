/*
 * Stand-in for Auth of play-services-auth, which cannot be used beside play-services-analytics 8.4.0.
 * getSignInIntent asks for SIGN_IN_ACTION; an answer with an "idToken" extra (and optionally "email")
 * is a successful sign-in carrying that token, one without is cancelled, none gives null. The school
 * server decides whether the token signs in. signOut has nothing to clear and reports success.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Auth {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>(
            "Auth.GOOGLE_SIGN_IN_API",
            new Api.zza<SignInClient, GoogleSignInOptions>() {
                @Override
                public SignInClient zza(Context context, Looper looper, com.google.android.gms.common.internal.zzf settings,
                                        GoogleSignInOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    // The settings, options and failure listener are dropped, so requested scopes,
                    // email or id-token options change nothing here, while the library passes them
                    // to its sign-in service.
                    return new SignInClient(looper, callbacks);
                }
            },
            new Api.zzc<SignInClient>());

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // This is an implicit intent for the action and the client is ignored, while the
            // library builds an intent for its own sign-in activity that carries the requested
            // options.
            return new Intent(SIGN_IN_ACTION);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            // Plain string extras are read here, while the library reads a parcelled account and
            // status from the answer.
            String idToken = data.getStringExtra("idToken");
            if (idToken == null) {
                return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
            }
            String email = data.getStringExtra("email");
            // The account's id and obfuscated identifier are the token itself: there is no Google
            // account behind it.
            GoogleSignInAccount account = GoogleSignInAccount.zza(idToken, idToken, email, null, null, null,
                    idToken, new HashSet<Scope>());
            return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new DoneResult(new Status(CommonStatusCodes.SUCCESS));
        }
    };

    private Auth() {
    }

    /** The Api client: nothing to bind, so connecting reports connected on the client's looper. */
    private static final class SignInClient implements Api.zzb {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private volatile boolean connected;

        SignInClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void zza(GoogleApiClient.zza progressCallbacks) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        callbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void zza(com.google.android.gms.common.internal.zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public android.os.IBinder zzoT() {
            return null;
        }
    }

    /** A result that is already there; callbacks get it on the main thread. */
    private static final class DoneResult extends PendingResult<Status> {
        private final Status status;
        private volatile boolean canceled;

        DoneResult(Status status) {
            this.status = status;
        }

        @Override
        public Status await() {
            return status;
        }

        @Override
        public Status await(long time, TimeUnit unit) {
            return status;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super Status> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(status);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
            // The timeout is ignored because the result is already there, while the library gives
            // a timeout status only if no result comes in time.
            setResultCallback(callback);
        }
    }
}
