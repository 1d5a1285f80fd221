/*
 * Gates the login page behind a shared page password. onViewCreated binds the views. When customer
 * info is loaded, onActivityCreated wires clicks, shows the customer's logo, name and login page
 * colour, and hides ralteToLogo and the about button when the customer turns them off. login posts
 * the encoded password to /api/grantLoginPageAccess. On success it makes the current customer the
 * default and swaps in LoginFragment. On failure it shows an error, re-enables the button and sets
 * the default customer ID to 0. Each result is sent to analytics as a PasswordAccess/Result event
 * with value 1 or 0.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

public class PasswordAccessFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept from onViewCreated so onActivityCreated can hand it to setAppBackground.
     */
    public View rootView;
    public ScrollView loginContainer;
    public ImageView schoolLogo;
    public ImageButton ralteToLogo;
    public TextView loginTitle;
    public EditText passwordInput;
    public Button loginButton;
    public Button aboutButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tracker.setScreenName("PasswordAccess");

        loginButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        if(application.getCustomerInfo() != null){
            // A null or empty logo name leaves schoolLogo with its layout image instead of loading
            // a URL.
            if (
                (application.getCustomerInfo().customerLogo != null) &&
                (!application.getCustomerInfo().customerLogo.isEmpty())
            ) {
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getUrl(getActivity(), application.getCustomerInfo().customerLogo), schoolLogo, new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .build()
                );
            }

            // The click listener is attached only when the logo stays visible.
            if (!application.getCustomerInfo().showRalteToLogo) {
                ralteToLogo.setVisibility(View.GONE);
            } else {
                ralteToLogo.setOnClickListener(this);
            }

            if (!application.getCustomerInfo().showAboutButtonInApp) {
                aboutButton.setVisibility(View.GONE);
            } else {
                aboutButton.setOnClickListener(this);
            }

            loginTitle.setText(application.getCustomerInfo().getName());

            // loginPageColor is a string that UIHelpers turns into a colour value for the
            // background.
            loginContainer.setBackgroundColor(UIHelpers.getColorFromString(application.getCustomerInfo().loginPageColor));
        }

        // Outside the null check, so the app background is applied even without customer info.
        UIHelpers.setAppBackground(getActivity(), rootView);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.loginButton:
                login();
                break;
            case R.id.aboutButton:
                pushFragment(new AboutSchoolFragment());
                break;
            case R.id.ralteToLogo:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example")));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_access, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        loginContainer = (ScrollView) view.findViewById(R.id.loginContainer);
        schoolLogo = (ImageView) view.findViewById(R.id.schoolLogo);
        ralteToLogo = (ImageButton) view.findViewById(R.id.ralteToLogo);
        loginTitle = (TextView) view.findViewById(R.id.loginTitle);
        passwordInput = (EditText) view.findViewById(R.id.password);
        loginButton = (Button) view.findViewById(R.id.loginButton);
        aboutButton = (Button) view.findViewById(R.id.aboutButton);

        UIHelpers.setButtonStyle(loginButton, getContext());
    }

    public void login() {
        // Disabled before the request so repeated taps cannot send more requests. Only the failure
        // path enables it again, because success replaces this fragment.
        loginButton.setEnabled(false);
        showProgress();

        Map<String,String> params = new WeakHashMap<>();
        // Only the encoded form of the typed password goes into the request.
        params.put("loginPagePassword", APIHelper.encodePassword(passwordInput.getText().toString()));

        // UI work in both callbacks is posted through runOnUiThread, while the analytics hit is
        // sent directly from the callback.
        APIHttpClient.post("/api/grantLoginPageAccess", params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onException(int responseCode, Exception e) {
                // Value 0 marks a rejected or failed request; onGetData sends 1. Every exception
                // counts as failure, whatever its response code.
                tracker.send(new HitBuilders.EventBuilder().setCategory("PasswordAccess").setAction("Result")
                                .setValue(0l).build()
                );

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(
                                getActivity(),
                                R.string.login_fragment_failed_title,
                                R.string.login_fragment_failed_message,
                                null
                        );
                        loginButton.setEnabled(true);
                        hideProgress();
                        // Clears the default customer after a rejection; a later success in
                        // onGetData sets it back.
                        CustomerInfo.setDefaultCustomerID(application, 0);
                    }
                });
            }

            @Override
            public void onGetData(int responseCode, JsonObject jsonObject) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("PasswordAccess").setAction("Result")
                                .setValue(1l).build()
                );

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // A rejected password had cleared the default customer; the login needs it.
                        CustomerInfo.setDefaultCustomerID(application, application.getCustomerInfo().customerID);
                        // Replaces this screen rather than pushing, so LoginFragment takes its
                        // place.
                        switchFragment(new LoginFragment());
                    }
                });
            }
        });
    }

}
