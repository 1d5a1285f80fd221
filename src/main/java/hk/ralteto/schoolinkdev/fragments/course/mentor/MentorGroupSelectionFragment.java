/*
 * Once an OAuth token arrives, loads the server's mentor page for the user passed to newInstance,
 * which need not be the signed-in user. The user travels in the arguments under "appUser", so the
 * fragment only works when it is built through newInstance.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The mentor's choice of course groups, as the server's page.
 */
public class MentorGroupSelectionFragment extends BaseOAuthWebFragment {

    public static MentorGroupSelectionFragment newInstance(AppUser user) {
        Bundle args = new Bundle();
        args.putSerializable("appUser", user);

        MentorGroupSelectionFragment fragment = new MentorGroupSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTokenReceived(String token) {
        // Without a token nothing is loaded.
        if (token == null) { return; }
        AppUser user = (AppUser) getArguments().getSerializable("appUser");
        // The token and the user ID go in the query string; for user 12 this ends in
        // "/course/mentor?access_token=<token>&userID=12".
        webView.loadUrl(OAuthManager.getBaseUrl(application) + String.format("/course/mentor?access_token=%s&userID=%d", token, user.userID));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.course_mentor);
    }
}
