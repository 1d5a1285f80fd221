/*
 * Shows one stored page in the inherited web view. The page is looked up once the activity exists
 * and its link or content is loaded; onResume then titles the screen with it.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.models.Pages;

/**
 * The content of the page given by the "pageID" argument.
 */
public class PagesFragment extends BaseWebFragment {

    private Pages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The page must exist under this ID, and onResume reads this field, so that read depends
        // on this step running first.
        page = Pages.findPage(getArguments().getInt("pageID"));
        loadLinkOrContent(page.pageLink, page.pageContent);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(page.getPageTitle());
    }
}
