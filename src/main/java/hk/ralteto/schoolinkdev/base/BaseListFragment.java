/*
 * Gives ListFragment screens the same helpers as BaseFragment. The application is cached on
 * attach, and navigation, titles and tabs are forwarded to the host. Late work goes through
 * BaseFragment's runOnUiThread, which checks attachment. The pushFragment overload with a key and
 * value hands one int to the next screen as its arguments.
 */
package hk.ralteto.schoolinkdev.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import hk.ralteto.schoolinkdev.SchooLinkApplication;

/**
 * A list screen with the same links to the hosting BaseActionBarActivity as BaseFragment.
 */
public class BaseListFragment extends ListFragment {

    protected SchooLinkApplication application;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        application = (SchooLinkApplication) ((Activity) context).getApplication();
    }

    protected BaseActionBarActivity getBaseActivity() {
        return (BaseActionBarActivity) getActivity();
    }

    public void runOnUiThread(Runnable runnable) {
        // Reuses BaseFragment's static helper, so late work is dropped the same way.
        BaseFragment.runOnUiThread(this, runnable);
    }

    public void pushFragment(Fragment fragment) {
        getBaseActivity().pushContent(fragment);
    }

    protected void pushFragment(Fragment fragment, String key, int value) {
        // A new Bundle, so any arguments the fragment already had are replaced.
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }

    public void setTitle(int resId) {
        getActivity().setTitle(resId);
    }

    public void setTitle(String title) {
        getActivity().setTitle(title);
    }

    public void showTab() {
        getBaseActivity().showTab();
    }

    public void hideTab() {
        getBaseActivity().hideTab();
    }
}
