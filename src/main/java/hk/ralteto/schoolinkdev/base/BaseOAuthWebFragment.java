/*
 * Requests an access token when the activity is created and again on each pull to refresh. The
 * token is then handed to onTokenReceived on the UI thread, with progress and the refresh spinner
 * stopped first. swipeRefreshLayout comes from BaseWebFragment, and pulling works only when both
 * allowsSwipeRefresh and allowsPullToRefresh return true.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import hk.ralteto.schoolinkdev.managers.OAuthManager;

/**
 * A web page of the school server opened with an OAuth access token. Subclasses load their page in
 * onTokenReceived. The token is null when none could be had.
 */
public class BaseOAuthWebFragment extends BaseWebFragment implements OAuthManager.OAuthListener,
        SwipeRefreshLayout.OnRefreshListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        swipeRefreshLayout.setEnabled(allowsSwipeRefresh() && allowsPullToRefresh());
        swipeRefreshLayout.setOnRefreshListener(this);

        requestAccessToken();
    }

    public void requestAccessToken() {
        // Progress shows until onAccessTokenReceived hides it, for the first load and for pulls
        // alike.
        showProgress();
        OAuthManager.requestAccessToken(getActivity(), this);
    }

    @Override
    public void onRefresh() {
        requestAccessToken();
    }

    @Override
    public void onAccessTokenReceived(final String accessToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // Stops the spinner whether the token came from a pull or from the first load.
                swipeRefreshLayout.setRefreshing(false);
                onTokenReceived(accessToken);
            }
        });
    }

    public void onTokenReceived(String token) {
    }

    public boolean allowsSwipeRefresh() {
        return true;
    }

    public boolean allowsPullToRefresh() {
        return true;
    }
}
