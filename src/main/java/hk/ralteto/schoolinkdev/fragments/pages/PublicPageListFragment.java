/*
 * Reuses the page listing but syncs public pages instead, and replaces the title the parent's
 * onResume sets.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * The school's public pages, shown before sign-in from the information page.
 */
public class PublicPageListFragment extends PageListFragment {

    @Override
    public void syncPages(AppManager.CompletionCallback callback) {
        // Called only from the top-level listing, the one opened without arguments.
        AppManager.syncPublicPages(callback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after super.onResume, so this title replaces the parent's.
        setTitle(R.string.public_pages_title);
    }
}
