/*
 * Renders calendar HTML from the app settings in a web view, after putting the default user's ID
 * into its userID=0 parameter.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class CalendarWebFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.calendar_title);

        AppUser user = AppUser.getDefaultUser();
        String content = application.getSettings().calendarContent;
        // Every occurrence of the text is replaced; for user 42, "?userID=0" becomes "?userID=42".
        if (content.contains("userID=0")) {
            content = content.replace("userID=0", "userID=" + user.userID);
        }
        // The API root is the base URL, so relative links in the HTML resolve against the server.
        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""),
                UIHelpers.getHTML(content), "text/html", "UTF-8", "");
    }
}
