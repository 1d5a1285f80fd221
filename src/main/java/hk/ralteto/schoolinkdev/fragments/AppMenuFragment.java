/*
 * Lists the modules that MenuListFragment.findShownItems allows, titled with the customer's name,
 * and opens the tapped one in place of this screen.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;

import java.util.ArrayList;
import java.util.List;

/**
 * Landing page of customers without the default (message list) landing page: the drawer's modules
 * as a list.
 */
public class AppMenuFragment extends BaseCommonListFragment {

    private List<AppMenuItems> menuItems;

    @Override
    public void onResume() {
        super.onResume();

        setTitle(application.getCustomerInfo().getName());

        // Rebuilt on every resume so the rows and menuItems stay in step; onItemClick indexes
        // menuItems by the row position.
        menuItems = MenuListFragment.findShownItems(getBaseActivity());
        List<String> names = new ArrayList<String>();
        for (AppMenuItems item : menuItems) {
            names.add(item.getName());
        }
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // false replaces the content instead of pushing over this screen.
        MenuListFragment.openModule(getBaseActivity(), menuItems.get(position).moduleName, false);
    }
}
