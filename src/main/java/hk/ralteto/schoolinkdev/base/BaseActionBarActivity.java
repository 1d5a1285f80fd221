/*
 * Hosts one content frame, a left navigation drawer, a toolbar and a tab strip, and routes every
 * screen change through them. switchContent records a pending fragment, which showNextContent
 * shows at once or after the drawer finishes closing, after clearing the back stack; pushContent
 * and addContent instead stack fragments on the back stack. The back-stack listener, back-press
 * handling and the notification entry point keep mContent, the drawer lock and the back arrow in
 * step. While isOpenFromNotification is set, back presses go to a fixed parent screen instead of
 * the normal path. Tab data, the selected tab and tab visibility are saved across recreation and
 * rebuilt in onPostCreate.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.TabData;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Tasks of BaseActionBarActivity:</h1>
 * - Maintain drawer feature <br>
 * - Maintain Fragment switching <br>
 * - Change toolbar state when state changed
 *
 */
public class BaseActionBarActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener,
        TabLayout.OnTabSelectedListener {

    /**
     * -1 until the first back-stack change. showNextContent sets it to 0 before clearing the
     * stack, so the listener calls fired by that clearing leave mContent as the newly chosen
     * fragment instead of reading back whatever fragment the pops reveal; checkBackButtonState
     * also treats 0 as being at the root.
     */
    private int backStackCount = -1;

    /** Representation of fragment drawer */
    protected MenuListFragment mFrag;

    /**
     * Current fragment loaded
     */
    protected Fragment mContent;

    /**
     * Next fragment to load
     */
    protected Fragment mNextContent;

    /**
     * Display panel for Drawer
     */
    protected DrawerLayout mDrawerLayout;

    /**
     * Toggle linking the drawer with the toolbar
     */
    protected ActionBarDrawerToggle mDrawerToggle;

    /**
     * Flag for changing fragment
     */
    protected boolean mChangeContent;

    /**
     * ToolBar Title
     */
    private CharSequence mTitle;

    /**
     * Application define toolbar
     */
    protected Toolbar mToolbar;

    /**
     * Flag for loading fragment from Push Device
     */
    protected boolean isOpenFromNotification = false;

    /**
     * Set in onCreate from getApplication; supplies customer info, the network check and the
     * analytics tracker used below.
     */
    protected SchooLinkApplication application;

    /**
     * Subtitle for toolbar
     */
    private CharSequence mSubTitle;

    /**
     * Tracker for Google analytics
     */
    protected Tracker tracker;

    /**
     * TabLayout for fragments
     */
    protected TabLayout mTabLayout;

    /**
     * Data of the tab items
     */
    protected ArrayList<TabData> tabDatas = new ArrayList<TabData>();
    /**
     * Index into tabDatas of the selected tab. onTabSelected updates it, onSaveInstanceState saves
     * it and setUpTablayout uses it to pick the tab selected when tabs are built.
     */
    protected int mSelectedTab = 0;
    /**
     * Whether the tab strip is visible; setUpTablayout selects a tab only while this is true.
     */
    protected boolean tabShowing = false;

    /**
     * Progress bar showing the status of http requests
     */
    protected ProgressBar mProgressBar;

    /**
     * Method for initialize component when onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must supply tab_layout, drawer_layout, toolbar, menuFragment, mainProgressBar
        // and frame_content, all looked up by id in this class.
        setContentView(R.layout.activity_main);
        application = (SchooLinkApplication) getApplication();
        tracker = application.getTracker();

        //Initialize client for http requests
        APIHttpClient.getInstance().initialize(this);
        // Both HTTP clients are initialised with this activity before any fragment is shown;
        // onDestroy releases APIHttpClient.
        RestClient.getInstance().initialize(this);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Registered here so every commit and pop reaches onBackStackChanged, which keeps
        // mContent, the back arrow and the drawer lock in step with the stack.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        mTitle = getTitle();

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Starting from an empty strip lets setUpTablayout's getTabCount() == 0 check build the
        // tabs from tabDatas.
        mTabLayout.removeAllTabs();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.toolbar_icon);
        mToolbar.setContentInsetStartWithNavigation(0);

        // Closing the drawer calls showNextContent, so a switch requested while the drawer is open
        // is applied only after the close finishes; opening it refreshes the menu list through
        // mFrag.onResume.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                showNextContent();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mFrag.onResume();
            }
        };

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon acts as back when content came from a notification, when the
                // back stack holds entries, or when a web fragment is shown, so its history can go
                // back; otherwise it opens or closes the drawer.
                if (isOpenFromNotification || getSupportFragmentManager().getBackStackEntryCount() > 0 || mContent instanceof BaseWebFragment) {
                    onBackPressed();
                } else {
                    toggleDrawer();
                }
            }
        };

        mDrawerToggle.setToolbarNavigationClickListener(onClickListener);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The drawer starts locked with no indicator; enableDrawer, hideBackButton or onPostCreate
        // unlock it later.
        disableDrawer();
        updateToolbarStyle();

        // Looked up after setContentView; the drawer callbacks, checkBackToMainPage and reloadMenu
        // all dereference mFrag.
        mFrag = (MenuListFragment) getSupportFragmentManager().findFragmentById(R.id.menuFragment);
        mProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
    }

    /**
     * Method for add one fragment to the current activity
     * @param fragment
     */
    public void addContent(final Fragment fragment) {

        // Posted to the UI thread so network callbacks can call it.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The current fragment is hidden rather than replaced, so it keeps its view
                    // and state under the new one and reappears when the entry is popped.
                    fragmentTransaction.hide(mContent);
                    fragmentTransaction.add(R.id.frame_content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // mContent changes only after commit succeeds; if commit throws
                    // IllegalStateException (as it does after the state has been saved) the trace
                    // is printed and mContent stays as it was.
                    mContent = fragment;
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Method for adding one tab item to current tablayout
     * @param textID
     * @param imageID
     */
    public void addTabItem(int textID, int imageID) {
        // The badge count starts at 0. Only the data is stored: setUpTablayout builds tab views
        // only while the layout has none, so items added after tabs exist appear only after
        // clearTabs and a rebuild.
        tabDatas.add(new TabData(textID, imageID, 0));
    }

    /**
     * Activity for processing when back button pressed from notification
     */
    public void backPageFromNotification() {

        // ---- for debug ----
        if(mContent != null) {
            Log.v("SchooLinkLog", "backPageFromNotification:" + mContent.toString());
        }

        // Each branch picks the parent screen for content opened from a notification. For a photo
        // view the flag stays set, checkBackToMainPage runs, and the back arrow is shown again.
        if (mContent instanceof PhotoViewFragment) {
            checkBackToMainPage();
            showBackButton();
        } else if (mContent instanceof LeaveApplicationWebFragment) {
            // Clearing the flag makes later back presses take the normal path in onBackPressed;
            // switchContent records no change when mContent already has the same class.
            isOpenFromNotification = false;
            switchContent(new LeaveApplicationWebFragment());

        } else if (mContent instanceof ChatMessageFragment) {
            // A chat conversation backs out to the chat list, and tab 1 is selected when the
            // customer uses the default landing page.
            isOpenFromNotification = false;
            switchContent(new ChatListFragment());

            if (application.getCustomerInfo().isDefaultLandingPage())
                showTab(1);
            hideBackButton();
        } else {
            // Any other notification content goes to the landing screen chosen by showMainPage,
            // with the drawer indicator restored.
            isOpenFromNotification = false;
            showMainPage();
            hideBackButton();
        }
    }

    /**
     * Check the state of back button, especially on Fragment extend from BaseWebFragment
     */
    public void checkBackButtonState() {
        // Only web fragments are handled. With WebView history, the drawer icon becomes a back
        // arrow and the drawer locks; with no history, a signed-in user and backStackCount of 0,
        // the drawer comes back. With backStackCount -1 or above 0 nothing changes in that second
        // case.
        if (mContent instanceof BaseWebFragment) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                if (((BaseWebFragment) mContent).webView.canGoBack()) {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mDrawerToggle.syncState();

                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                    supportActionBar.setHomeButtonEnabled(true);
                } else if (AppUser.getDefaultUser() != null) {
                    if (backStackCount == 0) {
                        supportActionBar.setDisplayHomeAsUpEnabled(false);
                        supportActionBar.setHomeButtonEnabled(false);

                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        mDrawerToggle.syncState();
                    }
                }
            }
        }
    }

    /**
     * Determine whether back to main page or backpress
     */
    public void checkBackToMainPage() {
        // At the root with a signed-in user, back goes to the landing page instead of leaving.
        // Customers without the default landing page get the app menu. Those with it and the
        // send-message module get the main page, unless the chat list or main page is already
        // showing. Those with it but without the module get About School. If the landing page is
        // already showing, back falls through to leaving.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && AppUser.getDefaultUser() != null) {
            if (!(mContent instanceof AppMenuFragment) && !application.getCustomerInfo().isDefaultLandingPage()) {
                // Resetting the checked menu row to 0 keeps the drawer highlight matching the
                // landing screen being shown.
                mFrag.selectedPosition = 0;
                mFrag.getListView().setItemChecked(mFrag.selectedPosition, true);
                switchContent(new AppMenuFragment());
                return;
            } else if (!(mContent instanceof MainFragment) && !(mContent instanceof ChatListFragment) &&
                    application.getCustomerInfo().isDefaultLandingPage() && application.getCustomerInfo().hasSendMessageModule()) {
                mFrag.selectedPosition = 0;
                mFrag.getListView().setItemChecked(mFrag.selectedPosition, true);
                switchContent(getMainFragment());
                return;
            } else if (!(mContent instanceof AboutSchoolFragment) && application.getCustomerInfo().isDefaultLandingPage()
                    && !application.getCustomerInfo().hasSendMessageModule()) {
                mFrag.selectedPosition = 0;
                mFrag.getListView().setItemChecked(mFrag.selectedPosition, true);
                switchContent(new AboutSchoolFragment());
                return;
            }
        }

        // Calls BaseActivity's handling directly, bypassing this class's onBackPressed so it
        // cannot recurse; with entries on the back stack this pops one, otherwise the activity is
        // left.
        super.onBackPressed();
    }

    /**
     * Determine whether show back button on toolbar
     */
    public void checkDrawerStatus() {

        // In notification mode the back arrow always shows; otherwise it shows exactly when the
        // back stack has entries. onPostCreate calls this after restoring state.
        if (!isOpenFromNotification) {

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                showBackButton();
            } else {
                hideBackButton();
            }
        } else {
            showBackButton();
        }
    }

    /**
     * Hides the strip, drops the tab views and their data and resets the selection to 0, so a
     * later setUpTablayout rebuilds from fresh tabDatas.
     */
    public void clearTabs() {
        hideTab();
        mTabLayout.removeAllTabs();
        tabDatas.clear();
        mSelectedTab = 0;
    }

    /**
     * Removes the drawer indicator and locks the drawer closed; syncState redraws the toolbar icon
     * for the new state.
     */
    public void disableDrawer() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.syncState();

        // ---- for debug ----
        Log.v("SchooLinkLog", "----disableDrawer----");
    }

    /**
     * The reverse of disableDrawer: indicator shown, drawer unlocked, icon resynced.
     */
    public void enableDrawer() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.syncState();


            // ---- for debug ----
            Log.v("SchooLinkLog", "----enableDrawer----");

    }

    /**
     * These factories return a fresh instance each call and are public and non-final, so
     * subclasses can override them; getMainFragment feeds showMainPage and checkBackToMainPage,
     * getStartupFragment feeds onPostCreate.
     */
    public LoginFragment getLoginFragment() {
        return new LoginFragment();
    }

    public MainFragment getMainFragment() {
        return new MainFragment();
    }

    public StartupFragment getStartupFragment() {
        return new StartupFragment();
    }

    /**
     * Method for customizing tab item for tablaytout
     * @param index
     */
    public View getTabView(int index) {
        // Inflated with no parent; index must be below tabDatas.size(). The ids imageView,
        // textView and badgeViewContainer in this layout are looked up by the tab selection
        // listeners and refreshTabs.
        View v = LayoutInflater.from(this).inflate(R.layout.tablayout_format, null);
        TextView textView = (TextView) v.findViewById(R.id.textView);
        textView.setText(tabDatas.get(index).getText());

        ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
        imageView.setImageResource(tabDatas.get(index).getImage());

        return v;
    }

    public void hideBackButton() {
        // Restores the drawer indicator and unlocks the drawer, the inverse of showBackButton.
        // onBackStackChanged locks it again for the login screens.
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setHomeButtonEnabled(false);
        }

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.syncState();

        // ---- for debug ----
        Log.v("SchooLinkLog", "----hideBackButton----");

    }

    @Override
    public void hideProgress() {
        // Posted to the UI thread so request callbacks can hide the bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    public void hideTab() {
        mTabLayout.setVisibility(View.GONE);
        tabShowing = false;
    }

    /**
     * On back button pressed
     */
    @Override
    public void onBackPressed() {

        // hide the loading indicator
        hideProgress();

        // ---- for debug ----
        System.out.println("notification: " + isOpenFromNotification);

        // Notification mode overrides everything else. Otherwise, web fragments consume back first
        // through their chrome client and then through their history, an open drawer is closed,
        // and only then does checkBackToMainPage run.
        if (isOpenFromNotification) {
            backPageFromNotification();
        } else {
            // The login fragment gets its own callback, but processing continues below afterwards.
            if (mContent instanceof LoginFragment) {
                ((LoginFragment) mContent).onBackPressed();
            }

            if (mContent instanceof BaseWebFragment) {
                // A true result from the chrome client consumes the press, and nothing else
                // happens.
                if (!((BaseWebFragment) mContent).webChromeClient.onBackPressed()) {

                    WebView webView = ((BaseWebFragment) mContent).webView;

                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        checkBackToMainPage();
                    }
                }
            } else {
                // Closing an open drawer consumes the press without navigating.
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    return;
                } else {
                    checkBackToMainPage();
                }
            }
        }
    }

    /**
     * Method call when back stack changes
     */
    @Override
    public void onBackStackChanged() {

        // While backStackCount is 0, mContent was just set by showNextContent and is kept;
        // otherwise it is reread from the frame.
        if (backStackCount != 0) {
            mContent = getSupportFragmentManager().findFragmentById(R.id.frame_content);
        }

        backStackCount = getSupportFragmentManager().getBackStackEntryCount();

        if (backStackCount > 0) {
            showBackButton();
        } else {
            hideBackButton();

            // Classes are compared exactly, so the drawer stays locked at the root only for these
            // four login screens and not for their subclasses.
            if (mContent != null && (mContent.getClass() == LoginFragment.class || mContent.getClass() == PasswordAccessFragment.class || mContent.getClass() == InformationFragment.class || mContent.getClass() == SelectCustomerFragment.class)) {
                disableDrawer();
            }
        }

        updateToolbarStyle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes so its indicator stays correct after rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Release and dispose the resources of http client
        super.onDestroy();
        APIHttpClient.getInstance().release();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the notification extras before they are
        // routed.
        setIntent(intent);

        openFromNotification(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the drawer has restored its state makes the indicator match the open or
        // closed state.
        mDrawerToggle.syncState();

        // On a fresh start, a handled notification replaces the startup fragment; tabs are then
        // built from whatever tabDatas holds.
        if (savedInstanceState == null) {
            if (!openFromNotification(getIntent())) {
                switchContent(getStartupFragment());
            }

            setUpTablayout();
        } else {

            // On recreation the FragmentManager has already restored the fragments, so mContent is
            // reread from the frame instead of switching content.
            isOpenFromNotification = savedInstanceState.getBoolean("isOpenFromNotification");
            mSelectedTab = savedInstanceState.getInt("selectedTab");
            tabShowing = savedInstanceState.getBoolean("tabShowing");
            // The saved list replaces tabDatas, and the tab views are rebuilt because onCreate
            // emptied the strip.
            tabDatas = (ArrayList<TabData>) savedInstanceState.getSerializable("tabDatas");

            setUpTablayout();

            mContent = getSupportFragmentManager().findFragmentById(R.id.frame_content);

            if (tabShowing)
                showTab();
            else
                hideTab();

            // Order matters: the drawer is unlocked first, then checkDrawerStatus may lock it
            // again by showing the back arrow.
            enableDrawer();
            checkDrawerStatus();
            updateToolbarStyle();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onPostCreate.
        outState.putBoolean("isOpenFromNotification", isOpenFromNotification);
        outState.putInt("selectedTab", mSelectedTab);
        outState.putBoolean("tabShowing", tabShowing);
        outState.putSerializable("tabDatas", tabDatas);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ImageView imageView = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
        // newDrawable().mutate() gives this tab its own drawable, so the tint does not spread to
        // other drawables sharing the resource's state. The tab must carry a custom view from
        // getTabView.
        Drawable imgDrawable = imageView.getDrawable().getConstantState().newDrawable().mutate();
        imgDrawable.setColorFilter(UIHelpers.getArrowColor(BaseActionBarActivity.this), PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(imgDrawable);

        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.textView);
        textView.setTextColor(UIHelpers.getArrowColor(BaseActionBarActivity.this));

        // The position is kept so it survives recreation and decides the tab selected on rebuild.
        mSelectedTab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ImageView imageView = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
        Drawable imgDrawable = imageView.getDrawable().getConstantState().newDrawable().mutate();
        // A black tint and black text mark the tab as unselected again.
        imgDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(imgDrawable);

        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.textView);
        textView.setTextColor(Color.BLACK);
    }

    /**
     * Fragment to load if application loaded from notification
     * @param intent
     * @return whether the intent was handled
     */
    protected boolean openFromNotification(Intent intent) {

        // The flags are tested in a fixed order, and the first true one wins. A true return means
        // content was put in place, so onPostCreate skips the startup fragment; false means
        // nothing was handled.
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            if (bundle.getBoolean("OPEN_FROM_NOTIFICATION", false)) {
                if (bundle.containsKey("Message")) {

                    // Returns true only when a user is signed in; otherwise nothing is shown here
                    // and the caller shows the startup fragment.
                    if (AppUser.getDefaultUser() != null) {
                        // When offline, an error dialog is shown, and its runnable shows the
                        // landing screen.
                        if (application != null && application.isNetworkAvailable()) {

                            isOpenFromNotification = bundle.getBoolean("OPEN_FROM_NOTIFICATION", false);

                            FlexibleMessageDetailFragment fragment = new FlexibleMessageDetailFragment();
                            fragment.setArguments(bundle);
                            switchContent(fragment);
                            showBackButton();

                            // Records an analytics event whose value is the current time in
                            // milliseconds.
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("OpenNotification").setValue(System.currentTimeMillis()).build());
                        } else {
                            UIHelpers.showMessageDialog(this, R.string.network_error_title, R.string.network_error_message, new Runnable() {
                                @Override
                                public void run() {
                                    showMainPage();
                                }
                            });
                        }
                    }

                    return AppUser.getDefaultUser() != null;
                } else {
                    // A notification flag with no Message key just opens the landing screen.
                    showMainPage();
                    return true;
                }
            } else if (bundle.getBoolean("OPEN_FROM_LEAVE_NOTIFICATION", false)) {
                if (bundle.containsKey("LeaveApplication")) {

                    // The notification flag is set only when the LeaveApplication key is present;
                    // both paths open the leave web screen.
                    isOpenFromNotification = bundle.getBoolean("OPEN_FROM_LEAVE_NOTIFICATION", false);

                    switchContent(new LeaveApplicationWebFragment());

                    return true;
                } else {
                    switchContent(new LeaveApplicationWebFragment());
                    return true;
                }
            } else if (bundle.getBoolean("OPEN_FROM_BOOKING", false)) {
                // Booking, schedule and contact entries open their screen with the drawer unlocked
                // and leave the notification flag alone, so back works normally.
                switchContent(new BookingMainFragment());
                enableDrawer();
                return true;
            } else if (bundle.getBoolean("OPEN_FROM_SCHEDULE", false)) {
                switchContent(new ScheduleMainFragment());
                enableDrawer();
                return true;
            } else if (bundle.getBoolean("OPEN_FROM_CHAT", false)) {
                // Set before parsing, so tab 1 is chosen even if the JSON or group lookup fails;
                // false is returned then, so the caller shows the startup fragment.
                mSelectedTab = 1;
                try {
                    // The chat extra must be JSON with an integer groupID. A JSON error or an
                    // unknown group falls through to the final false.
                    JSONObject jsonData = new JSONObject(bundle.getString("chat"));
                    System.out.println(jsonData);

                    ChatGroups group = ChatGroups.getGroup(jsonData.getInt("groupID"));
                    if (group != null) {
                        isOpenFromNotification = bundle.getBoolean("OPEN_FROM_CHAT", false);

                        Bundle args = new Bundle();
                        args.putSerializable("chatGroup", group);
                        // Tells the chat screen that it was opened from a notification.
                        args.putBoolean("openFromNotification", true);
                        ChatMessageFragment fragment = new ChatMessageFragment();
                        fragment.setArguments(args);

                        switchContent(fragment);
                        showBackButton();
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (bundle.getBoolean("OPEN_FROM_CONTACT", false)) {
                switchContent(new ContactRecordMainFragment());
                enableDrawer();
                return true;
            } else if (bundle.getBoolean("OPEN_FROM_TEACHER_LEAVE", false)) {
                try {
                    // The teacherLeave extra must be JSON holding leaveReactUrl, which is passed
                    // to the screen as an argument; a JSON error falls through to false.
                    JSONObject jsonData = new JSONObject(bundle.getString("teacherLeave"));
                    String reactUrl = jsonData.getString("leaveReactUrl");
                    Bundle args = new Bundle();
                    args.putString("leaveReactUrl", reactUrl);

                    TeacherLeaveMainFragment fragment = new TeacherLeaveMainFragment();
                    fragment.setArguments(args);
                    switchContent(fragment);
                    enableDrawer();
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public void popContent() {
        // The pop is asynchronous; onBackStackChanged then rereads mContent from the frame.
        getSupportFragmentManager().popBackStack();
    }

    public void pushContent(final Fragment fragment) {

        runOnUiThread(new Runnable() {
            public void run() {
                // mContent is set before the commit, unlike addContent, so it changes even if the
                // commit throws.
                mContent = fragment;

                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // replace removes the previous fragment's view, but the entry keeps it, so
                    // popping restores it.
                    fragmentTransaction.replace(R.id.frame_content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    public void refreshTabs() {
        // Each tab gets one BadgeView, created on first use and cached in the tab view's tag. A
        // count of 0 hides it. tabDatas must hold at least as many items as there are tabs.
        for (int t = 0; t < mTabLayout.getTabCount(); t++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(t);

            View tabView = tab.getCustomView();

            View view = tabView.findViewById(R.id.badgeViewContainer);
            BadgeView badge = (BadgeView) tabView.getTag();
            if (badge == null) {
                badge = new BadgeView(this, view);
                badge.setBadgePosition(BadgeView.POSITION_CENTER);
                badge.setBadgeMargin(100, 0);
                badge.hide();

                tabView.setTag(badge);
            }

            TabData data = tabDatas.get(t);
            if (data.getBadgeCount() == 0) {
                badge.hide();
            } else {
                badge.setText(data.getBadgeCount() + "");
                badge.show();
            }
        }
    }

    /**
     * Reload method for fragment
     */
    public void reloadMenu() {
        // Same refresh that opening the drawer triggers.
        mFrag.onResume();
    }

    public void setSubTitle(CharSequence subTitle) {
        // The subtitle is stored even when there is no action bar.
        mSubTitle = subTitle;
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setSubtitle(mSubTitle);
    }

    public void setTabBadge(int t, int count) {
        // An index at or past the end is ignored, while a negative one passes the check and get
        // throws. Only the data changes; refreshTabs must run to show the badge.
        if (t < tabDatas.size()) {
            TabData data = tabDatas.get(t);
            data.setBadgeCount(count);
            tabDatas.set(t, data);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is stored even when there is no action bar.
        mTitle = title;
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setTitle(mTitle);
    }

    public void setUpTablayout() {
        // Tabs are built only when there is data and none exist yet, so repeated calls never
        // duplicate tabs.
        if (tabDatas.size() > 0 && mTabLayout.getTabCount() == 0) {
            mTabLayout.setOnTabSelectedListener(this);
            for (int t = 0; t < tabDatas.size(); ++t) {
                // A tab starts selected only if it is mSelectedTab and the strip is showing. For
                // example, with 3 items, mSelectedTab 1 and tabShowing true, only the second tab
                // is selected.
                mTabLayout.addTab(mTabLayout.newTab().setCustomView(getTabView(t)), t == mSelectedTab && tabShowing);
            }
        }
    }

    public void showBackButton() {
        // Swaps the drawer indicator for the up arrow and locks the drawer closed.
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        ActionBar supportActionBar = getSupportActionBar();
        AppSetting setting = AppSetting.defaultSetting();
        if (supportActionBar != null) {

            // Tints the navigation icon with the configured title-bar text colour, but only when
            // that setting exists and the toolbar already has an icon.
            if (setting != null && setting.titleBarTextColor != null) {
                Drawable d = mToolbar.getNavigationIcon();

                int color = UIHelpers.getColorFromString(setting.titleBarTextColor);
                if (d != null) {
                    d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    supportActionBar.setHomeAsUpIndicator(d);
                }
            }

            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.syncState();

        // ---- for debug ----
        Log.v("SchooLinkLog", "----showBackButton----");
    }

    public void showMainPage() {
        // Customers with the default landing page get the main fragment; the rest get the app
        // menu.
        if (application.getCustomerInfo().isDefaultLandingPage())
            switchContent(getMainFragment());
        else
            switchContent(new AppMenuFragment());
    }

    protected void showNextContent() {
        // Acts only when switchContent recorded a pending change; otherwise it does nothing.
        if (mChangeContent) {
            // Setting 0 first makes the listener calls caused by the pop below keep mContent as
            // the new fragment.
            backStackCount = 0;
            mContent = mNextContent;

            try {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // Pops the whole stack synchronously so that the replacement becomes the root.
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_content, mContent);
                // Not added to the back stack, so this content is the new root screen.
                fragmentTransaction.commit();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }

            // The pending state is cleared even when the transaction threw.
            mNextContent = null;
            mChangeContent = false;

            updateToolbarStyle();
        }
    }

    @Override
    public void showProgress(boolean isDelay) {

        // Posted to the UI thread so request callbacks can show the bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showTab() {
        // -1 shows the strip and keeps the current selection.
        showTab(-1);
    }

    public void showTab(int selectedTab) {
        // With no tabs built, nothing happens and tabShowing stays unchanged.
        if (mTabLayout.getTabCount() > 0) {
            mTabLayout.setVisibility(View.VISIBLE);
            tabShowing = true;

            // Only an index within the built tabs is selected.
            if (selectedTab > -1 && selectedTab < mTabLayout.getTabCount()) {
                TabLayout.Tab tab = mTabLayout.getTabAt(selectedTab);

                if (tab != null)
                    tab.select();
            }
        }
    }

    public void switchContent(final Fragment content) {

        // A change is recorded when there is no current content, the class differs, or it is one
        // of three classes that always reload. For example, MainFragment to MainFragment changes
        // nothing, while SettingsFragment to SettingsFragment reloads.
        if (mContent == null || content.getClass() != mContent.getClass() || (content.getClass() == SettingsFragment.class) || (content.getClass() == PagesFragment.class) || (content.getClass() == PageListFragment.class)) {
            mNextContent = content;
            mChangeContent = true;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // Closing the drawer shows the next content once it is closed
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                else // Show Next Content
                    showNextContent();
            }
        });
    }

    public void toggleDrawer() {
        // Flips the left drawer; closing it triggers showNextContent through the toggle.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    public void updateToolbarStyle() {
        // mToolbar is null until onCreate has run. The final flag is true only for MainFragment
        // and AppMenuFragment, the two landing screens.
        if (mToolbar != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIHelpers.setToolBarStyle(BaseActionBarActivity.this, mToolbar, mDrawerToggle, mContent instanceof MainFragment || mContent instanceof AppMenuFragment);
                }
            });
        }
    }
}
