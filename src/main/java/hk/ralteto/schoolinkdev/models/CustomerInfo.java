/*
 * Stores each school the app knows as a database row and tracks the chosen one through a shared
 * preference. saveCustomerInfo writes the customer JSON as a fresh row, and saveSchoolInfo then
 * fills in the school fields of that stored row, so for any customer it must run second.
 * getDefaultCustomer reads the preferred ID from the preference and looks up its row. The modules
 * field is a comma list read by the module checks.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.Serializable;
import java.util.List;

/**
 * A school (customer): the server's customer JSON plus its school information. The chosen one is the
 * preference "defaultCustomerID".
 */
@Table(name = "CustomerInfo")
public class CustomerInfo extends Model implements Serializable {
    @Column(name = "customerID")
    public int customerID;
    @Column(name = "nameEng")
    String nameEng;
    @Column(name = "nameChi")
    String nameChi;
    @Column(name = "nameSChi")
    String nameSChi;
    @Column(name = "appNameEng")
    String appNameEng;
    @Column(name = "appNameChi")
    String appNameChi;
    @Column(name = "appNameSChi")
    String appNameSChi;
    @Column(name = "customerLogo")
    public String customerLogo;
    @Column(name = "loginPageType")
    public int loginPageType;
    @Column(name = "loginPageColor")
    public String loginPageColor;
    @Column(name = "showRalteToLogo")
    public boolean showRalteToLogo;
    @Column(name = "showAboutButtonInApp")
    public boolean showAboutButtonInApp;
    @Column(name = "allowResetPassword")
    public boolean allowResetPassword;
    @Column(name = "allowForgetPassword")
    public boolean allowForgetPassword;
    @Column(name = "allowGuestLogin")
    public boolean allowGuestLogin;
    @Column(name = "skipLoginPage")
    public boolean skipLoginPage;
    @Column(name = "allowGoogleLogin")
    public boolean allowGoogleLogin;
    @Column(name = "changePasswordOnLogin")
    public boolean changePasswordOnLogin;
    @Column(name = "allowChangePassword")
    public boolean allowChangePassword;
    @Column(name = "forgetPasswordDeliveryChannel")
    public String forgetPasswordDeliveryChannel;
    @Column(name = "defaultLandingPage")
    boolean defaultLandingPage;
    /**
     * Comma list of module names without spaces, read by hasSendMessageModule and
     * hasCourseActivityModule.
     */
    @Column(name = "modules")
    String modules;
    @Column(name = "portfolioCreateActivityShowToStudentsInApp")
    public boolean portfolioCreateActivityShowToStudentsInApp;
    @Column(name = "portfolioStudentDescriptionsShowToStudentsInApp")
    public boolean portfolioStudentDescriptionsShowToStudentsInApp;
    @Column(name = "portfolioStudentDescriptionsEngShowToStudentsInApp")
    public boolean portfolioStudentDescriptionsEngShowToStudentsInApp;
    @Column(name = "schoolAddress")
    public String schoolAddress;
    @Column(name = "schoolPhone")
    public String schoolPhone;
    @Column(name = "schoolEmail")
    public String schoolEmail;
    @Column(name = "schoolWebsite")
    public String schoolWebsite;
    @Column(name = "schoolIntroduction")
    public String schoolIntroduction;

    static CustomerInfo findCustomer(int customerID) {
        // Null when no row has this customerID.
        return new Select().from(CustomerInfo.class).where("customerID = ?", customerID).executeSingle();
    }

    public static CustomerInfo getDefaultCustomer(Context ctx) {
        // An unset preference gives 0, which finds nothing unless a customer with ID 0 is stored.
        return findCustomer(PreferenceHelper.getSharedPreferences(ctx).getInt("defaultCustomerID", 0));
    }

    public static void setDefaultCustomerID(Context ctx, int customerID) {
        // commit writes synchronously, so the choice is on disk before this returns.
        PreferenceHelper.getSharedPreferences(ctx).edit().putInt("defaultCustomerID", customerID).commit();
    }

    public static List<CustomerInfo> getCustomerList() {
        // Ordered by customerID, ascending.
        return new Select().from(CustomerInfo.class).orderBy("customerID").execute();
    }

    /**
     * Stores the customer JSON in place of the stored copy (school information comes again with
     * fetchSchoolInfo).
     */
    public static CustomerInfo saveCustomerInfo(JsonObject json) {
        CustomerInfo customer = APIHttpClient.parseObject(json, CustomerInfo.class);
        CustomerInfo old = findCustomer(customer.customerID);
        // Saved before the old row goes, so a reader on another thread always finds the customer.
        customer.save();
        if (old != null)
            old.delete();
        return customer;
    }

    public static void saveSchoolInfo(JsonObject json) {
        // The customer must already be stored, as saveCustomerInfo leaves it; otherwise customer
        // is null and the next line throws.
        CustomerInfo customer = findCustomer(json.get("customerID").getAsInt());
        // Each of the five keys must be present with a non-null value. Otherwise the call throws
        // before save, and the stored row stays unchanged.
        customer.schoolAddress = json.get("schoolAddress").getAsString();
        customer.schoolPhone = json.get("schoolPhone").getAsString();
        customer.schoolEmail = json.get("schoolEmail").getAsString();
        customer.schoolWebsite = json.get("schoolWebsite").getAsString();
        customer.schoolIntroduction = json.get("schoolIntroduction").getAsString();
        // customer was loaded from the database, so save updates its existing row.
        customer.save();
    }

    public String getName() {
        // LanguageHelper chooses among the three stored names, and getAppName does the same for
        // the app names.
        return LanguageHelper.getLocalizedString(nameEng, nameChi, nameSChi);
    }

    public String getAppName() {
        return LanguageHelper.getLocalizedString(appNameEng, appNameChi, appNameSChi);
    }

    public boolean isDefaultLandingPage() {
        return defaultLandingPage;
    }

    public boolean hasSendMessageModule() {
        // Both sides are wrapped in commas so only whole names match: "news,message" contains
        // ",message," but "messageBoard" would not match. A null modules becomes ",null," and
        // passes neither check.
        return ("," + modules + ",").contains(",message,");
    }

    public boolean hasCourseActivityModule() {
        // The same whole-name match, for courseActivity.
        return ("," + modules + ",").contains(",courseActivity,");
    }
}
