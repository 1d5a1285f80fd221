/*
 * Chooses the first screen from two stored values, the default school and the default user, and
 * replaces itself with that screen through switchFragment; nothing is kept in fields. The school
 * is checked before the user, so a stored user without a stored school still lands on the school
 * chooser. Reading the default school needs the activity, which is why the routing waits for
 * onActivityCreated.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.content.Intent;
import android.os.Bundle;

import hk.ralteto.schoolinkdev.SyncService;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

/**
 * First content of the app; it only routes. No school chosen yet: the school chooser. A school but
 * nobody signed in: the page its loginPageType picks (1 page password, 2 information, else login).
 * Signed in: the landing page, with sync and push started.
 */
public class StartupFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity());

        if (customer == null) {
            switchFragment(new SelectCustomerFragment());
        } else if (AppUser.getDefaultUser() == null) {
            // Any loginPageType other than 1 or 2, including 0, falls through to the standard
            // login page.
            if (customer.loginPageType == 1) {
                switchFragment(new PasswordAccessFragment());
            } else if (customer.loginPageType == 2) {
                switchFragment(new InformationFragment());
            } else {
                switchFragment(new LoginFragment());
            }
        } else {
            // Only the signed-in path starts the sync service and sends the explicit broadcast to
            // PushBootReceiver; the landing page is opened after both have been started.
            getActivity().startService(new Intent(getActivity(), SyncService.class));
            getActivity().sendBroadcast(new Intent(getActivity(), PushBootReceiver.class));

            goToLanding();
        }
    }
}
