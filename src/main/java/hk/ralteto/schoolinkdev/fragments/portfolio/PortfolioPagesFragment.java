/*
 * Shows a stored portfolio page's content in the inherited web view. The page is found in
 * onActivityCreated and reused by onResume for the title.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;

/**
 * Shows the stored content of the portfolio page given by the "pageID" argument.
 */
public class PortfolioPagesFragment extends BaseWebFragment {
    private PortfolioPages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        page = PortfolioPages.findPage(getArguments().getInt("pageID"));
        // A null link is passed, so only the stored content is ever shown.
        loadLinkOrContent(null, page.content);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(page.getPageTitle());
    }
}
