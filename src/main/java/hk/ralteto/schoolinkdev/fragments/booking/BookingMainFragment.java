/*
 * Shows a three-row booking menu and pushes the page that matches the tapped row. Row positions
 * come from the order of the add calls in onActivityCreated and are read back by number in
 * onItemClick, so the two must be changed together.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;

import java.util.ArrayList;

/**
 * Booking menu: 0 new request, 1 my bookings, 2 manage bookings.
 */
public class BookingMainFragment extends BaseCommonListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayList<String> menuItems = new ArrayList<String>();
        menuItems.add(getString(R.string.booking_menu_new_request));
        menuItems.add(getString(R.string.booking_menu_my_bookings));
        menuItems.add(getString(R.string.booking_menu_manage_bookings));

        listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any position past 1 opens ManageBookingFragment, so a fourth row added to the menu would
        // land there too.
        if (position == 0) {
            pushFragment(new BookingNewRequestFragment());
        } else if (position == 1) {
            pushFragment(new MyBookingsFragment());
        } else {
            pushFragment(new ManageBookingFragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.booking_menu_title);
    }
}
