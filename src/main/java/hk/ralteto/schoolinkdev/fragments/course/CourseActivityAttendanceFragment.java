/*
 * Builds the course-activities web page address from the OAuth base URL, the received access token
 * and the default user's ID, and loads it into the inherited web view once a token arrives.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.util.Log;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class CourseActivityAttendanceFragment extends BaseOAuthWebFragment {
	@Override
	public void onTokenReceived(String auth) {
		if (auth != null) {
			AppUser user = AppUser.getDefaultUser();

			String url = OAuthManager.getBaseUrl(application);
			url += String.format("/courseActivity/mainMenu?access_token=%s&userID=%d", auth, user.userID);

            // The token is masked with asterisks so the logged URL does not carry it.
            Log.v("SchooLinkLog", url.replace(auth, "***"));

			webView.loadUrl(url);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.course_activities);
	}
}
