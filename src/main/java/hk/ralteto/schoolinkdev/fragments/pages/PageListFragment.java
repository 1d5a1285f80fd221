/*
 * Lists pages and walks down their tree. At the top level (no arguments) it shows an empty list,
 * syncs through the overridable syncPages and then shows every stored page. A subpage listing
 * shows a parent's children straight from storage. showPages replaces the list that
 * onListItemClick indexes, so clicks and rows always refer to the same pages. Subclasses change
 * only the sync source and the title.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.ArrayList;
import java.util.List;

/**
 * The school's pages: the top level (no arguments; fetched from the server first) or the children of
 * the "parentPageID" argument. A page with children opens another listing, any other its content.
 */
public class PageListFragment extends BaseListFragment {

    /**
     * The list behind the current adapter; click positions index into it.
     */
    private List<Pages> pages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only subpage listings get arguments, and they read stored pages without syncing.
        if (getArguments() != null) {
            showPages(Pages.findSubPages(getArguments().getInt("parentPageID")));
        } else {
            // The stored pages may be of the other kind (public or signed-in) until this sync ends.
            showPages(new ArrayList<Pages>());
            // The callback may arrive off the main thread, so the list is swapped on the UI
            // thread.
            syncPages(new AppManager.CompletionCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPages(Pages.findAllPages());
                        }
                    });
                }
            });
        }
    }

    public void syncPages(AppManager.CompletionCallback callback) {
        AppManager.syncPages(callback);
    }

    public void showPages(List<Pages> pageList) {
        // The field and the adapter get the same list, which keeps click positions aligned with
        // the rows shown.
        pages = pageList;
        setListAdapter(new ObjectListArrowAdapter(getActivity(), pages) {
            @Override
            public String getDisplayText(Object object) {
                return ((Pages) object).getPageTitle();
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Pages page = pages.get(position);

        // A page counts as a folder when any stored page names it as parent; otherwise its content
        // opens. Each new fragment gets the ID under the key it reads.
        if (Pages.findSubPages(page.pageID).size() > 0)
            pushFragment(new PageListFragment(), "parentPageID", page.pageID);
        else
            pushFragment(new PagesFragment(), "pageID", page.pageID);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The top level uses a fixed title. A subpage listing is titled by its parent page, which
        // must be found in storage.
        if (getArguments() == null)
            setTitle(R.string.menu_pages);
        else
            setTitle(Pages.findPage(getArguments().getInt("parentPageID")).getPageTitle());
    }
}
