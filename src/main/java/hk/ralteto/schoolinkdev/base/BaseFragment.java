package hk.ralteto.schoolinkdev.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.SchooLinkApplication;

/**
 * Root of the app's fragments. Navigation, title, drawer, tabs and progress are handed to the
 * hosting BaseActionBarActivity.
 */
public class BaseFragment extends Fragment {

    protected SchooLinkApplication application;
    protected Tracker tracker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        application = (SchooLinkApplication) ((Activity) context).getApplication();
        tracker = application.getTracker();
    }

    protected BaseActionBarActivity getBaseActivity() {
        return (BaseActionBarActivity) getActivity();
    }

    public void showProgress() {
        showProgress(false);
    }

    public void showProgress(boolean isDelay) {
        getBaseActivity().showProgress(isDelay);
    }

    public void hideProgress() {
        if (getActivity() != null)
            getBaseActivity().hideProgress();
    }

    /**
     * Does nothing once the screen has left its activity (answers that come too late).
     */
    public void runOnUiThread(final Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        runnable.run();
                }
            });
    }

    public void pushFragment(Fragment fragment) {
        getBaseActivity().pushContent(fragment);
    }

    public void switchFragment(Fragment fragment) {
        getBaseActivity().switchContent(fragment);
    }

    public void addFragment(Fragment fragment) {
        getBaseActivity().addContent(fragment);
    }

    public void popFragment() {
        getBaseActivity().popContent();
    }

    public void setTitle(int resId) {
        getActivity().setTitle(resId);
    }

    public void setTitle(String title) {
        getActivity().setTitle(title);
    }

    public void disableSlidingMenu() {
        getBaseActivity().disableDrawer();
    }

    public void enableSlidingMenu() {
        getBaseActivity().enableDrawer();
    }

    public void showTab() {
        getBaseActivity().showTab();
    }

    public void hideTab() {
        getBaseActivity().hideTab();
    }

    /**
     * Shows the signed-in landing page with the drawer unlocked and its menu reloaded. Callers may
     * be on an HTTP thread, so the work is posted to the UI thread.
     */
    public void goToLanding() {
        final BaseActionBarActivity activity = getBaseActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.enableDrawer();
                activity.reloadMenu();
                activity.showMainPage();
            }
        });
    }
}
