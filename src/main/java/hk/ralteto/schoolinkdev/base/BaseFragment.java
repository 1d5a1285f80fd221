/*
 * Base for the app's fragments. It caches the application and its analytics tracker on attach and
 * forwards navigation, title, drawer, tab and progress calls to the host activity. It also offers
 * helpers for work that finishes off the UI thread. uiCallback and postForm wrap network
 * completions so that progress is hidden and results reach the UI thread only while the fragment
 * is still attached. Most forwarders call getActivity without a check and need an attached
 * fragment; hideProgress and the runOnUiThread helpers also cope with a detached one.
 */
package hk.ralteto.schoolinkdev.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;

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
        // The context is cast to Activity, so the host must be an activity whose application is a
        // SchooLinkApplication.
        application = (SchooLinkApplication) ((Activity) context).getApplication();
        tracker = application.getTracker();
    }

    protected BaseActionBarActivity getBaseActivity() {
        // The cast requires a BaseActionBarActivity host; before attach or after detach the null
        // from getActivity passes straight through.
        return (BaseActionBarActivity) getActivity();
    }

    public void showProgress() {
        // No delay by default.
        showProgress(false);
    }

    public void showProgress(boolean isDelay) {
        getBaseActivity().showProgress(isDelay);
    }

    public void hideProgress() {
        // Checked so that late network answers, which reach this through uiCallback, do nothing
        // once the fragment is detached.
        if (getActivity() != null)
            getBaseActivity().hideProgress();
    }

    public void runOnUiThread(Runnable runnable) {
        runOnUiThread(this, runnable);
    }

    /**
     * Does nothing once the screen has left its activity (answers that come too late).
     */
    static void runOnUiThread(final Fragment fragment, final Runnable runnable) {
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment.getActivity() != null)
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

    /**
     * Callers may be on an HTTP thread, so the drawer is unlocked on the UI thread.
     */
    public void enableSlidingMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getBaseActivity().enableDrawer();
            }
        });
    }

    public void hideTab() {
        getBaseActivity().hideTab();
    }

    /**
     * Shows the signed-in landing page with the drawer unlocked and its menu reloaded. Callers may
     * be on an HTTP thread, so the work is posted to the UI thread.
     */
    public void goToLanding() {
        // The activity is captured now, so the posted work still runs on it even if the fragment
        // detaches first.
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

    protected void showNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
            }
        });
    }

    /**
     * Hides the progress, then on the UI thread runs onSuccess or shows the network error.
     */
    protected AppManager.CompletionCallback uiCallback(final Runnable onSuccess) {
        return new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                // onSuccess is dropped if the fragment detached in the meantime.
                runOnUiThread(onSuccess);
            }

            @Override
            public void onFailure() {
                hideProgress();
                showNetworkError();
            }
        };
    }

    /**
     * Posts a form answered with {"success":...} and shows the success message (closing it runs
     * onSuccess), the failed one or the network error.
     */
    protected void postForm(String path, Map<String, String> params, final View button, final int successTitle, final int successMessage,
                            final int failedTitle, final int failedMessage, final Runnable onSuccess) {
        // The button stays disabled until done runs, which blocks a second post while one is
        // pending.
        button.setEnabled(false);
        showProgress();
        APIHttpClient.post(path, params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int code, JsonObject response) {
                // Only the "success" field decides which message shows, whatever the response
                // code.
                boolean success = response.get("success").getAsBoolean();
                // On failure no close action is passed, so closing the dialog only dismisses it.
                done(success ? successTitle : failedTitle, success ? successMessage : failedMessage, success ? onSuccess : null);
            }

            @Override
            public void onException(int code, Exception exception) {
                // Any exception shows the generic network error.
                done(R.string.network_error_title, R.string.network_error_message, null);
            }

            // Both paths end here, so progress is hidden and the button re-enabled unless the
            // fragment has detached.
            private void done(final int title, final int message, final Runnable onClose) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        button.setEnabled(true);
                        UIHelpers.showMessageDialog(getActivity(), title, message, onClose);
                    }
                });
            }
        });
    }
}
