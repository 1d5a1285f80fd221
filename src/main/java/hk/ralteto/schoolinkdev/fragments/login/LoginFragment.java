/*
 * Drives the login screen: it picks a customer (from arguments, saved state or the stored
 * default), styles the page and shows only the login options that customer allows, then signs in
 * with username and password, a Google ID token, or as a guest. Each successful response goes
 * through checkLoginStatus, which stores the user and related users and makes sure the device is
 * registered, then chains getAppMenuItems and getMessageTypes before navigating away. The Google
 * client is built in onActivityCreated and then connected and disconnected in onStart and onStop.
 * The flags isGoogleLogin, isFacebookLogin and hasSelectedCustomer are shared across callbacks to
 * decide Google sign-out, forced password change and clearing of the stored default customer ID.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A single onClick serves every button on the page and dispatches on the clicked view's ID.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    public View mainView;
    public Spinner selectCustomer = null;
    /**
     * Filled only when no customer was passed in. With more than one entry a spinner is shown,
     * whose row 0 is a hint, so spinner position p maps to index p - 1 here.
     */
    public List<CustomerInfo> customerList = new ArrayList<>();

    public ImageView schoolLogo;
    public ImageButton ralteToLogo;
    public TextView loginTitle;
    public EditText username;
    public EditText password;
    public Button loginButton;
    public Button googleLogInButton;
    public Button forgetPasswordButton;
    public Button technicalSupportButton;
    public Button guestLoginButton;
    public Button aboutButton;

    /**
     * Drives all page styling and option visibility; it starts as the stored default customer and
     * may be null, in which case the page keeps its layout defaults.
     */
    public CustomerInfo selectedCustomer;
    public ScrollView scrollView;
    public LinearLayout startupPageButtons;

    /**
     * Request code that pairs the sign-in activity started in onClick with its result in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient mGoogleApiClient;

    /**
     * True only when the customer came from the arguments or the saved state; it then makes
     * onSaveInstanceState and onBackPressed clear the stored default ID, and stops a failed login
     * from clearing it.
     */
    public boolean hasSelectedCustomer;

    /**
     * Set once a Google account has been obtained and its token sent; login then signs out of
     * Google after the server answers, and getMessageTypes skips the forced password change.
     */
    protected boolean isGoogleLogin = false;
    protected boolean isFacebookLogin = false;

    /**
     * Stores the customer under "selectedCustomer"; onActivityCreated reads it back only when
     * there is no saved state.
     */
    public static LoginFragment newInstance(CustomerInfo selectedCustomer) {

        Bundle args = new Bundle();
        args.putSerializable("selectedCustomer", selectedCustomer);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.app_name);
        // The sliding menu stays disabled while this page is shown; the guest about-page path in
        // getMessageTypes enables it again before switching fragments.
        disableSlidingMenu();
    }

    @Override
    public void onStart() {
        super.onStart();

        // mGoogleApiClient is built in onActivityCreated, which the fragment lifecycle runs before
        // onStart, so it is set by the time this runs.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Dropping the connection while stopped is balanced by the reconnect in onStart.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The container is passed only for layout parameters; the fragment manager attaches the
        // view itself.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so the skip-login-page path in onActivityCreated can hide the whole page.
        mainView = view;

        scrollView = (ScrollView) view.findViewById(R.id.loginContainer);
        startupPageButtons = (LinearLayout) view.findViewById(R.id.startupPageButtons);

        schoolLogo = (ImageView) view.findViewById(R.id.schoolLogo);
        ralteToLogo = (ImageButton) view.findViewById(R.id.ralteToLogo);
        loginTitle = (TextView) view.findViewById(R.id.loginTitle);
        username = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        loginButton = (Button) view.findViewById(R.id.loginButton);
        googleLogInButton = (Button) view.findViewById(R.id.googleLogInButton);
        forgetPasswordButton = (Button) view.findViewById(R.id.forgetPasswordButton);
        technicalSupportButton = (Button) view.findViewById(R.id.technicalSupportButton);
        guestLoginButton = (Button) view.findViewById(R.id.guestLoginButton);
        aboutButton = (Button) view.findViewById(R.id.aboutButton);

        UIHelpers.setButtonStyle(loginButton, getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        tracker.setScreenName("Login");

        // The requested ID token is what handleSignInResult sends to /api/googleLogin; it is
        // issued for the web client ID held in resources.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        mGoogleApiClient = builder.build();

        loginButton.setOnClickListener(this);
        googleLogInButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        technicalSupportButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);

        // Start from the stored default; only a customer passed in or saved in the bundle flips
        // hasSelectedCustomer to true.
        selectedCustomer = CustomerInfo.getDefaultCustomer(getActivity());
        hasSelectedCustomer = false;

        // Arguments are read only on first creation. On recreation a customer saved in the bundle
        // is used instead, and the persisted default ID and current customer are reinstated from it.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.get("selectedCustomer") != null) {
                    selectedCustomer = (CustomerInfo) bundle.get("selectedCustomer");
                    hasSelectedCustomer = true;
                }
            }
        } else if (savedInstanceState.get("selectedCustomer") != null) {
            selectedCustomer = (CustomerInfo) savedInstanceState.get("selectedCustomer");
            hasSelectedCustomer = true;

            CustomerInfo.setDefaultCustomerID(getActivity(), selectedCustomer.customerID);

            application.setCustomerInfo(selectedCustomer);
        }

        if (selectedCustomer != null) {

            setTitle(selectedCustomer.getName());

            // A passed-in customer leaves customerList empty, so neither the selector nor the
            // app-name title below is used.
            if (!hasSelectedCustomer)
                customerList = CustomerInfo.getCustomerList();

            // For example, three stored customers give a spinner of four rows: the hint plus one
            // row per customer.
            if (customerList.size() > 1) {
                setupCustomerSelect();
            }

            if (selectedCustomer.customerLogo != null
                    && !selectedCustomer.customerLogo.isEmpty()) {
                ImageLoader.getInstance().displayImage(
                        CloudFrontHelper.getUrl(getActivity(), selectedCustomer.customerLogo),
                        schoolLogo,
                        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build()
                );
            }

            if (!selectedCustomer.showRalteToLogo) {
                ralteToLogo.setVisibility(View.GONE);
            } else {
                ralteToLogo.setOnClickListener(this);
            }

            if (!selectedCustomer.showAboutButtonInApp) {
                aboutButton.setVisibility(View.GONE);
            } else {
                aboutButton.setOnClickListener(this);
            }

            // With a selector the customer is not fixed yet, so the title shows the app name;
            // otherwise the customer's own name.
            if (customerList.size() > 1)
                loginTitle.setText(selectedCustomer.getAppName());
            else
                loginTitle.setText(selectedCustomer.getName());

            // The login color string is turned into a color by UIHelpers and used as the page
            // background.
            scrollView.setBackgroundColor(UIHelpers.getColorFromString(selectedCustomer.loginPageColor));

            // Either flag reveals the forget-password button, and onClick picks the matching
            // fragment with allowForgetPassword taking priority; technical support appears only
            // with allowForgetPassword.
            if (selectedCustomer.allowResetPassword)
                forgetPasswordButton.setVisibility(View.VISIBLE);
            if (selectedCustomer.allowForgetPassword) {
                forgetPasswordButton.setVisibility(View.VISIBLE);
                technicalSupportButton.setVisibility(View.VISIBLE);
            }
            if (selectedCustomer.allowGuestLogin) {
                guestLoginButton.setVisibility(View.VISIBLE);

                // With skipLoginPage the page is hidden and a guest login starts at once, with no
                // input from the user.
                if (selectedCustomer.skipLoginPage) {
                    mainView.setVisibility(View.INVISIBLE);
                    guestLogin();
                }
            }
            if (selectedCustomer.allowGoogleLogin) {
                googleLogInButton.setVisibility(View.VISIBLE);
            }
        }

        // Startup pages are fetched whatever the customer; both outcomes rebuild the buttons from
        // StartupPage.findAllPages, and the rebuild is posted to the UI thread because the
        // callback may arrive on another thread.
        AppManager.fetchStartupPages(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshStartupPageButtons();
            }

            @Override
            public void onFailure() {
                refreshStartupPageButtons();
            }

            public void refreshStartupPageButtons() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupStartupPageButtons();
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The passed-in customer goes into the bundle so recreation can restore it, while the
        // stored default ID and the app's customer are cleared; onActivityCreated sets both again
        // from the bundle.
        if (hasSelectedCustomer) {
            outState.putSerializable("selectedCustomer", selectedCustomer);

            CustomerInfo.setDefaultCustomerID(getActivity(), 0);

            application.setCustomerInfo(null);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Logs the failure and shows the generic network error dialog.
        Log.d("SchooLinkLog", "onConnectionFailed:" + connectionResult);
        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("SchooLinkLog", "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Only the Google sign-in request is handled; other results go only to the superclass.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // With no result there is no login in progress, so the button and flag are reset.
        if (result == null) {
            googleLogInButton.setEnabled(true);
            isGoogleLogin = false;
            return;
        }

        Log.d("SchooLinkLog", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();

            // The button stays disabled while the token login runs; login's exception path enables
            // it again.
            googleLogInButton.setEnabled(false);
            isGoogleLogin = true;
            showProgress();

            final String idToken = acct.getIdToken();

            // The ID token is the only parameter the Google login endpoint receives.
            Map<String, String> params = new WeakHashMap<>();

            params.put("idToken", idToken);

            login("/api/googleLogin", params);

        } else {
            // A failed sign-in logs its status code and signs out if connected; the button and
            // isGoogleLogin are left as they were.
            Log.d("SchooLinkLog", "handleSignInResult:" + result.getStatus().getStatusCode());
            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }
        }
    }

    /**
     * Mirrors onSaveInstanceState: leaving the page after a passed-in customer clears the stored
     * default ID and the app's customer.
     */
    public void onBackPressed() {
        if (hasSelectedCustomer) {
            CustomerInfo.setDefaultCustomerID(getActivity(), 0);

            application.setCustomerInfo(null);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.loginButton) {
            normalLogin();
        } else if (id == R.id.googleLogInButton) {
            {
                // Signing out first makes the sign-in intent ask for an account again instead of
                // reusing the previous one.
                if (mGoogleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        } else if (id == R.id.forgetPasswordButton) {
            // Forget-password wins when both are allowed; with neither flag set the click does
            // nothing.
            if (selectedCustomer.allowForgetPassword)
                pushFragment(new ForgetPasswordFragment());
            else if (selectedCustomer.allowResetPassword)
                pushFragment(new ResetPasswordFragment());
        } else if (id == R.id.technicalSupportButton) {
            pushFragment(new TechnicalSupportFragment());
        } else if (id == R.id.guestLoginButton) {
            guestLogin();
        } else if (id == R.id.aboutButton) {
            pushFragment(new AboutSchoolFragment());
        } else if (id == R.id.ralteToLogo) {
            // Opens the logo's web page in an external app through ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.vendor.example")));
        }
    }

    /**
     * Uses getView(), so it must run after onViewCreated; onActivityCreated calls it only when
     * more than one customer exists.
     */
    public void setupCustomerSelect() {
        selectCustomer = (Spinner) getView().findViewById(R.id.selectCustomer);

        selectCustomer.setVisibility(View.VISIBLE);
        selectCustomer.setBackgroundColor(UIHelpers.getTopBarColor(getContext()));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.ui_spinner_item) {
            @Override
            public int getCount() {
                // For example, with two customers the count is 3, and position 2 maps through
                // getItem to customerList index 1.
                return customerList.size() + 1; //Mean 1 item is added, then every item will shift
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                tv.setHintTextColor(UIHelpers.getTopBarTextColor(getContext()));
                tv.setTextColor(UIHelpers.getTopBarTextColor(getContext()));

                // Row 0 shows the prompt as a centered hint with empty text so it reads as a
                // placeholder; gravity is set in both branches because row views are recycled.
                if (position == 0) {
                    tv.setText("");
                    tv.setHint(getItem(position));
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                } else {
                    tv.setGravity(Gravity.LEFT);
                }

                return view;
            }

            @Override
            public String getItem(int position) {
                // Position 0 is the prompt string; every other position is shifted down by one
                // into customerList.
                if (position == 0)
                    return getString(R.string.login_fragment_select_school);
                else
                    return customerList.get(position - 1).getName();
            }
        };

        // The dropdown uses its own row layout; the custom getView styling applies only to the
        // closed spinner.
        adapter.setDropDownViewResource(R.layout.ui_spinner_dropdown_item);

        selectCustomer.setAdapter(adapter);
    }

    /**
     * Posts only the device type. On a response, device registration is tried first and
     * checkLoginStatus runs whichever way it ends; on an exception the UI is reset on the main
     * thread and the stored default ID is set to 0.
     */
    public void guestLogin() {
        loginButton.setEnabled(false);
        showProgress();

        Map<String, String> params = new WeakHashMap<>();

        params.put("deviceType", SystemHelper.getDeviceType(getActivity()));

        APIHttpClient.post("/api/guestUserLogin", params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int responseCode, final JsonObject response) {
                AppManager.registerDevice(application, new AppManager.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        checkLoginStatus(response);
                    }

                    @Override
                    public void onFailure() {
                        checkLoginStatus(response);
                    }
                });
            }

            @Override
            public void onException(int responseCode, Exception exception) {
                exception.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();

                        CustomerInfo.setDefaultCustomerID(getActivity(), 0);
                    }
                });
            }
        });
    }

    public void normalLogin() {
        if (selectCustomer != null) {
            // Position 0 is the hint row, meaning no school was chosen, so the user is told and
            // focused on the spinner, and nothing is sent.
            if (selectCustomer.getSelectedItemPosition() == 0) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.login_fragment_select_school_message, new Runnable() {
                    @Override
                    public void run() {
                        selectCustomer.requestFocus();
                    }
                });

                return;
            } else {
                CustomerInfo customer = customerList.get(selectCustomer.getSelectedItemPosition() - 1);

                // Storing the chosen ID before the request lets checkLoginStatus pick the customer
                // through CustomerInfo.getDefaultCustomer.
                CustomerInfo.setDefaultCustomerID(application, customer.customerID);
            }
        }

        loginButton.setEnabled(false);
        showProgress();

        Map<String, String> params = new WeakHashMap<>();

        params.put("username", username.getText().toString());
        // The password is sent only after APIHelper.encodePassword; the username goes as typed.
        params.put("password", APIHelper.encodePassword(password.getText().toString()));

        login("/api/userLogin", params);
    }

    /**
     * Shared by the password and Google logins. A response goes to checkLoginStatus, then any
     * Google session is signed out; an exception records a failure event, signs out, resets the
     * buttons and flags on the UI thread, calls onLoginFailed and may clear the stored default ID.
     */
    public void login(String url, Map<String, String> params) {
        APIHttpClient.post(url, params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int responseCode, final JsonObject response) {
                checkLoginStatus(response);

                if (isGoogleLogin)
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }

            @Override
            public void onException(int responseCode, Exception exception) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("Result").setValue(0L).build());

                // The sign-out callback reconnects the client if it has dropped, so a later Google
                // login can start.
                if (isGoogleLogin && mGoogleApiClient.isConnected())
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (!mGoogleApiClient.isConnected())
                                mGoogleApiClient.connect();
                        }
                    });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        googleLogInButton.setEnabled(true);

                        isGoogleLogin = false;
                        isFacebookLogin = false;

                        hideProgress();
                        onLoginFailed();

                        // Only an ID chosen on this page is cleared; a passed-in customer keeps
                        // its stored state.
                        if (!hasSelectedCustomer)
                            CustomerInfo.setDefaultCustomerID(application, 0);
                    }
                });
            }
        });
    }

    public void checkLoginStatus(final JsonObject response) {
        // The response is expected to carry a boolean "success"; the tracker event value is 1 for
        // success and 0 for failure.
        if (response.get("success").getAsBoolean()) {

            tracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("Result").setValue(1L).build());

            final JsonObject jData = response.getAsJsonObject("data");

            // The user record comes from data.user; the related users are handled only if this
            // user is kept.
            AppUser user = AppUser.createOrUpdateUser(jData.getAsJsonObject("user"), true);

            final JsonArray jRelatedUsers = jData.getAsJsonArray("relatedUsers");

            // A user whose user tab is hidden must have related users. For example, hideUserTab()
            // true with an empty relatedUsers array deletes the stored user and shows an error,
            // while one related user lets the login continue.
            if (user.hideUserTab() && jRelatedUsers.size() == 0) {
                user.delete();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_error_title, R.string.login_fragment_error_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();
                    }
                });
            } else {
                // The app's customer comes from the stored default, which normalLogin writes when
                // the spinner is used.
                application.setCustomerInfo(CustomerInfo.getDefaultCustomer(getContext()));

                AppUser.handleJSONArray(jRelatedUsers);

                // A "device" object in the response supplies the udid to store, and the login goes
                // on. Without one, the device is registered only if it is not registered yet.
                if (response.has("device")) {
                    final JsonObject jDevice = response.get("device").getAsJsonObject();

                    SystemHelper.saveUdid(getActivity(), jDevice.get("udid").getAsString());
                    afterRegisterDevice();
                } else if (!SystemHelper.isDeviceRegistered(getActivity())) {
                    AppManager.registerDevice(getActivity(), new AppManager.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            // After a fresh registration this goes straight to the menu items,
                            // skipping afterRegisterDevice and its updateDeviceInfo call; a failed
                            // registration still goes through it.
                            getAppMenuItems();
                        }

                        @Override
                        public void onFailure() {
                            afterRegisterDevice();
                        }
                    });
                } else {

                    afterRegisterDevice();
                }
            }
        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("Result").setValue(0L).build());

            Log.e("SchooLinkLog", response.toString());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                    loginButton.setEnabled(true);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Empty hook called on the UI thread after a failed login request; subclasses can override it.
     */
    public void onLoginFailed() {

    }

    public void afterRegisterDevice() {

        // The local deviceType holds the value of getDeviceToken, and both values are sent through
        // updateDeviceInfo before the menu is fetched.
        String udid = SystemHelper.getUdid(getActivity());
        String deviceType = SystemHelper.getDeviceToken(getActivity());

        AppManager.updateDeviceInfo(getActivity(), udid, deviceType);

        getAppMenuItems();
    }

    /**
     * Empty public method with no caller in this class.
     */
    public void updateUserDevices() {

    }

    public void getAppMenuItems() {
        // Message types are fetched on success or failure; a failure also triggers a school-info
        // fetch with no callback.
        AppManager.fetchAppMenuItems(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                getMessageTypes();
            }

            @Override
            public void onFailure() {
                getMessageTypes();
                AppManager.fetchSchoolInfo(null);
            }
        });
    }

    /**
     * Last step of every login: stores the message types, asks MainActivity to fetch messages,
     * hides the keyboard and progress, and chooses where to go next.
     */
    public void getMessageTypes() {
        APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback<JsonObject>() {

            @Override
            public void onGetData(int responseCode, JsonObject response) {
                JsonArray jMessageTypes = response.get("data").getAsJsonArray();

                MessageTypes.handleJsonArray(jMessageTypes);

                ((MainActivity) getActivity()).fetchMessages(false);

                // The password field's window token identifies the window whose keyboard is
                // hidden.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

                hideProgress();

                // An explicit broadcast to PushBootReceiver, sent after the login data is in
                // place.
                Intent rebootPushServiceIntent = new Intent(getActivity(), PushBootReceiver.class);
                getActivity().sendBroadcast(rebootPushServiceIntent);

                // Guests whose customer has the send-message module go to the landing page; other
                // guests get the about page after a school-info fetch, whatever its outcome.
                if (AppUser.getDefaultUser().isGuest) {
                    if (selectedCustomer.hasSendMessageModule()) {
                        goToLanding();
                    } else {
                        AppManager.fetchSchoolInfo(new AppManager.CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                enableSlidingMenu();
                                switchFragment(new AboutSchoolFragment());
                            }

                            @Override
                            public void onFailure() {
                                enableSlidingMenu();
                                switchFragment(new AboutSchoolFragment());
                            }
                        });
                    }
                } else {
                    // A forced password change needs a password login (neither Google nor
                    // Facebook), a customer that requires and allows it, and a user who can change
                    // it; otherwise the landing page opens.
                    if (!isGoogleLogin && !isFacebookLogin && selectedCustomer.changePasswordOnLogin
                            && selectedCustomer.allowChangePassword
                            && AppUser.getDefaultUser().canChangePassword()) {
                        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                        changePasswordFragment.forceChange = true;
                        switchFragment(changePasswordFragment);
                    } else {
                        goToLanding();
                    }
                }
            }

            @Override
            public void onException(int responseCode, Exception exception) {
                exception.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                        loginButton.setEnabled(true);
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Clears the container first so repeated calls rebuild the buttons instead of adding
     * duplicates.
     */
    public void setupStartupPageButtons() {
        startupPageButtons.removeAllViews();

        // Buttons are 180dp wide with 15dp margins, converted to pixels for this screen.
        int buttonWidth = UIHelpers.dpToPixels(getActivity(), 180.0F);
        int margin = UIHelpers.dpToPixels(getActivity(), 15.0F);

        List<StartupPage> startupPageList = StartupPage.findAllPages();

        for (int i = 0; i < startupPageList.size(); i++) {
            final StartupPage startupPage = startupPageList.get(i);

            LinearLayout.LayoutParams button_login_param = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            button_login_param.topMargin = margin;
            // Each button gets a top margin and only the last a bottom margin; for three pages the
            // gaps are 15dp above each button and 15dp below the third.
            button_login_param.bottomMargin = (i == startupPageList.size() - 1) ? margin : 0;
            button_login_param.gravity = Gravity.CENTER_HORIZONTAL;

            // Inflated with no parent, since the layout params are supplied when the button is
            // added.
            Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.button_login_page, null);

            button.setText(startupPage.getPageTitle());
            button.setTextColor(UIHelpers.getColorFromString(startupPage.textColor));
            button.setBackgroundColor(UIHelpers.getColorFromString(startupPage.buttonColor));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A page with sub-pages opens a list fragment keyed by parentPageID; otherwise
                    // it opens its link in an external app, or in StartupPageFragment keyed by
                    // pageID when openInApp is set.
                    List<StartupPage> subPages = StartupPage.findSubPages(startupPage.pageID);

                    if (subPages.size() > 0) {
                        StartupPageListFragment startupPageListFragment = new StartupPageListFragment();

                        Bundle bundle = new Bundle();
                        bundle.putInt("parentPageID", startupPage.pageID);

                        startupPageListFragment.setArguments(bundle);

                        pushFragment(startupPageListFragment);
                    } else {
                        if (!startupPage.openInApp) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(startupPage.getPageLink()));
                            startActivity(intent);

                        } else {
                            StartupPageFragment startupPageFragment = new StartupPageFragment();

                            Bundle bundle = new Bundle();
                            bundle.putInt("pageID", startupPage.pageID);

                            startupPageFragment.setArguments(bundle);

                            pushFragment(startupPageFragment);
                        }
                    }
                }
            });
            startupPageButtons.addView(button, button_login_param);
        }
    }

}
