/*
 * Lists the child pages of the page whose ID comes in the "parentPageID" argument, and opens a
 * child when it is tapped. onCreateView inflates the layout and keeps its list view.
 * onActivityCreated, which runs after it, looks up the parent and its children and attaches the
 * adapter that draws them. A tapped child either opens another listing of this fragment or opens
 * its content in PortfolioPagesFragment.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;

import java.util.List;

public class PortfolioPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private PortfolioPages parentPage;
    /**
     * Children of parentPage; list positions index straight into this list.
     */
    private List<PortfolioPages> subPages;

    private ListView listView;

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        Bundle arguments = getArguments();
        // The fragment needs a "parentPageID" argument; the parent and children are looked up by
        // the same ID. listView is already set because onCreateView runs before this method.
        parentPage = PortfolioPages.findPage(getArguments().getInt("parentPageID"));
        subPages = PortfolioPages.findSubPages(arguments.getInt("parentPageID"));
        listView.setAdapter(new PagesAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pages, null);
        listView = (ListView)view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PortfolioPages page = subPages.get(position);
        // A page with children opens another listing of this same fragment; a page without
        // children opens its content.
        List<PortfolioPages> subSubList = PortfolioPages.findSubPages(page.pageID);
        if (subSubList.size() > 0) {
            // open sub page listing
            Bundle bundle = new Bundle();
            bundle.putInt("parentPageID", page.pageID);
            PortfolioPageListFragment listFragment = new PortfolioPageListFragment();
            listFragment.setArguments(bundle);
            pushFragment(listFragment);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putInt("pageID", page.pageID);
            PortfolioPagesFragment pagesFragment = new PortfolioPagesFragment();
            pagesFragment.setArguments(bundle);
            pushFragment(pagesFragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // parentPage is set in onActivityCreated, which runs before onResume, so the title is
        // available here.
        setTitle(parentPage.getPageTitle());
    }

    public class PagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return subPages.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself and getItemId always returns 0. Clicks look up
            // the page through the position in subPages instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated and its child views cached in a ViewHolder tag. Recycled rows
            // reuse the tag, so findViewById runs once per inflated row.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
                vh = new ViewHolder();
                vh.titleView = (TextView)convertView.findViewById(android.R.id.text1);
                vh.categoryIcon = (ImageView)convertView.findViewById(R.id.categoryIcon);
                vh.arrowIcon = (ImageView)convertView.findViewById(R.id.arrow);
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder)convertView.getTag();
            }

            UIHelpers.setArrowStyle(vh.arrowIcon, getContext());

            PortfolioPages page = subPages.get(position);
            vh.titleView.setText(page.getPageTitle());
            // Every row gets the same subpage icon, whatever the page.
            vh.categoryIcon.setImageResource(R.drawable.ic_subpage);

            return convertView;
        }
    }

    /**
     * Child views of one list row, stored as the row's tag.
     */
    static class ViewHolder {
        TextView titleView;
        ImageView categoryIcon;
        ImageView arrowIcon;
    }
}
