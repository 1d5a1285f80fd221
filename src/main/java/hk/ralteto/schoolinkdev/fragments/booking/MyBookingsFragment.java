/*
 * Opens the user's own bookings in a web view when an OAuth token is delivered, passing the token
 * and the default user's ID as query parameters; refresh gestures stay disabled.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MyBookingsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token == null) { return; }
        AppUser aUser = AppUser.getDefaultUser();
        String url = OAuthManager.getBaseUrl(application) + String.format("/booking/myBookings?access_token=%s&userID=%d", token, aUser.userID);
        webView.loadUrl(url);
    }

    @Override
    public boolean allowsSwipeRefresh() { return false; }

    @Override
    public boolean allowsPullToRefresh() { return false; }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(R.string.booking_menu_my_bookings);
    }
}
