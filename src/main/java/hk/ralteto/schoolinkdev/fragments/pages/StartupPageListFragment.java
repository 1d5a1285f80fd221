/*
 * Lists a startup page's children from storage and routes a tapped child. It checks, in order,
 * whether the child has children of its own, whether it opens in the app, or else hands its link
 * to another app. The list is built once and clicks index into it. onResume titles the screen with
 * the parent page.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

/**
 * The children of the login page's startup page given by "parentPageID". They open the way the
 * login page's buttons do: children as another listing, in-app pages in the app, others outside.
 */
public class StartupPageListFragment extends BaseListFragment {

    /**
     * Fixed once in onActivityCreated; the adapter and the click handler share it.
     */
    private List<StartupPage> pages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pages = StartupPage.findSubPages(getArguments().getInt("parentPageID"));
        setListAdapter(new ObjectListArrowAdapter(getActivity(), pages) {
            @Override
            public String getDisplayText(Object object) {
                return ((StartupPage) object).getPageTitle();
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        StartupPage page = pages.get(position);

        // The child check comes first, so a page with children is always listed, even with
        // openInApp set. Only the last case leaves the app, through an ACTION_VIEW intent on the
        // page link.
        if (StartupPage.findSubPages(page.pageID).size() > 0)
            pushFragment(new StartupPageListFragment(), "parentPageID", page.pageID);
        else if (page.openInApp)
            pushFragment(new StartupPageFragment(), "pageID", page.pageID);
        else
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink())));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The parent named in the arguments must be stored for its title to be read.
        setTitle(StartupPage.findPage(getArguments().getInt("parentPageID")).getPageTitle());
    }
}
