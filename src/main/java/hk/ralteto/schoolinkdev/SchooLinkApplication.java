/*
 * Sets up the process-wide libraries and shared services before any component runs, and holds
 * state that other parts reach through the application object. attachBaseContext installs MultiDex
 * first. onCreate then starts Joda-Time, the ActiveAndroid database, the two HTTP clients, ACRA
 * crash reporting, a single-thread scheduled executor, the image loader and downloadable emoji
 * fonts. The analytics tracker and customer info are created lazily on first request. onTerminate
 * clears the customer info, shuts the executor down and disposes the database.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.FontRequestEmojiCompatConfig;
import android.support.v4.provider.FontRequest;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.reporting.SlackReportSenderFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.DefaultReportSenderFactory;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent as JSON with HTTP PUT through both listed sender factories; the form URI
 * itself is supplied at runtime in onCreate.
 */
@ReportsCrashes(formUriBasicAuthLogin = "YOUR_ACRA_LOGIN", formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD", httpMethod = HttpSender.Method.PUT, reportSenderFactoryClasses = {
        DefaultReportSenderFactory.class, SlackReportSenderFactory.class}, reportType = HttpSender.Type.JSON)
public class SchooLinkApplication extends MultiDexApplication {
    private Tracker tracker;
    private ScheduledExecutorService executor;
    // Cached customer record, where null means it is not loaded yet; getCustomerInfo fills it, and
    // setCustomerInfo replaces it, so setting null forces a reload on the next read.
    private CustomerInfo customerInfo = null;

    public void setCustomerInfo(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed before super.attachBaseContext so that classes in secondary dex
        // files can load during the rest of startup.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    // Synchronized so that concurrent first calls create only one tracker, which is built from the
    // global_tracker XML configuration.
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    // Null before onCreate creates the executor; after onTerminate it is shut down and no longer
    // accepts tasks.
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available; having no active network returns
        // false.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));
        APIHttpClient.getInstance().initialize(this);
        RestClient.getInstance().initialize(this);
        // The report URI is read from a stored setting once at startup, so a changed setting takes
        // effect only on the next launch of the process.
        ACRA.init(this, new ConfigurationBuilder(this).setFormUri(PreferenceHelper.getSetting(this, R.string.setting_crash_report_url)));

        // A single background thread runs scheduled work in submission order; other code reaches
        // it through getExecutor.
        executor = Executors.newSingleThreadScheduledExecutor();

        initImageLoader(getApplicationContext());

        // Set up Emoji compatibility
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);

        EmojiCompat.Config config = new FontRequestEmojiCompatConfig(getApplicationContext(), fontRequest);
        // With replace-all on, EmojiCompat draws every emoji it supports with the downloaded font,
        // not only the ones the system font lacks.
        config.setReplaceAll(true);
        EmojiCompat.init(config);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        customerInfo = null;
        this.executor.shutdown();
        ActiveAndroid.dispose();
    }

    public CustomerInfo getCustomerInfo() {
        if (customerInfo == null) {
            customerInfo = CustomerInfo.getDefaultCustomer(this);
        }
        return customerInfo;
    }

    /**
     * The current customer's app settings; null until they are loaded.
     */
    public AppSetting getSettings() {
        // A new lookup through AppSetting.defaultSetting on every call; nothing is cached here.
        return AppSetting.defaultSetting();
    }

    /**
     * True once a user is signed in and the settings are loaded.
     */
    public boolean isReady() {
        // Both checks query the models on each call, so the result follows the current stored
        // state.
        return AppUser.getDefaultUser() != null && getSettings() != null;
    }

    // Static, so it can run with any context; it configures the shared ImageLoader singleton once
    // for the whole app.
    public static void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();

        ImageLoaderConfiguration.Builder config =
                new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY);
        // Only one decoded size per image is kept in the memory cache, and disk cache files are
        // named by an MD5 hash of the image URI.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // LIFO loads the most recently requested images first, which favors what is on screen
        // while scrolling.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.defaultDisplayImageOptions(defaultOptions);
        ImageLoader.getInstance().init(config.build());
    }
}
