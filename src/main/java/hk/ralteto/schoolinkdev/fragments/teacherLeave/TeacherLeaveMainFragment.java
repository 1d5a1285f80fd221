/*
 * Loads a teacher-leave page into the inherited web view once an OAuth token arrives. It uses
 * either the default index path or a server path from the arguments, then appends the token and
 * the signed-in user's ID. The title is fixed on resume.
 */
package hk.ralteto.schoolinkdev.fragments.teacherLeave;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The teacher leave page, or the page of the "leaveReactUrl" argument (a path on the server that a
 * notification names).
 */
public class TeacherLeaveMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            String path = "/teacherLeave/index";
            // With no arguments, or no leaveReactUrl key, the default index page opens.
            if (getArguments() != null && getArguments().containsKey("leaveReactUrl"))
                path = getArguments().getString("leaveReactUrl");

            // The query is joined with "&" when the path already has one, else "?". For example,
            // "/teacherLeave/view?id=4" becomes
            // "/teacherLeave/view?id=4&access_token=<token>&userID=12".
            webView.loadUrl(OAuthManager.getBaseUrl(application) + path + (path.contains("?") ? "&" : "?")
                    + String.format("access_token=%s&userID=%d", token, user.userID));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_teacher_leave);
    }
}
