/*
 * Shows one stored startup page in the inherited web view. The page is found by ID and
 * loadLinkOrContent gets both its link and its content; onResume titles the screen.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.models.StartupPage;

/**
 * A startup page opened in the app ("pageID"): its link, or its content when it has none.
 */
public class StartupPageFragment extends BaseWebFragment {

    private StartupPage page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The page must be stored under this ID; onResume reads this field later.
        page = StartupPage.findPage(getArguments().getInt("pageID"));
        loadLinkOrContent(page.getPageLink(), page.pageContent);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(page.getPageTitle());
    }
}
