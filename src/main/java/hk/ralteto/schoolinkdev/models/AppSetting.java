/*
 * Holds the customer's app settings as one database row: public fields for colours, images and
 * feature flags, plus getters for the reply name and the landing page flag.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * App settings of the current customer (the server's app setting JSON); one row, the last loaded.
 */
@Table(name = "AppSetting")
public class AppSetting extends Model {
    /**
     * Colours are kept as the server's strings, and nothing here parses them.
     */
    @Column(name = "titleBarColor")
    public String titleBarColor;
    @Column(name = "titleBarTextColor")
    public String titleBarTextColor;
    @Column(name = "buttonColor")
    public String buttonColor;
    @Column(name = "buttonTextColor")
    public String buttonTextColor;
    @Column(name = "backgroundColor")
    public String backgroundColor;
    @Column(name = "informationImageFile")
    public String informationImageFile;
    @Column(name = "calendarContent")
    public String calendarContent;
    /**
     * Feature flags that other code reads directly.
     */
    @Column(name = "allowCreateGroup")
    public boolean allowCreateGroup;
    @Column(name = "enablePasswordValidation")
    public boolean enablePasswordValidation;
    @Column(name = "replyMessageConfirm")
    public boolean replyMessageConfirm;
    /**
     * Package-private and read only through getSimpleReplyName.
     */
    @Column(name = "simpleReplyNameEng")
    String simpleReplyNameEng;
    @Column(name = "simpleReplyNameChi")
    String simpleReplyNameChi;
    @Column(name = "simpleReplyNameSChi")
    String simpleReplyNameSChi;
    @Column(name = "defaultLandingPage")
    boolean defaultLandingPage;

    public static AppSetting defaultSetting() {
        // Returns the first row found, or null when no settings are stored yet.
        return new Select().from(AppSetting.class).executeSingle();
    }

    public String getSimpleReplyName() {
        // LanguageHelper chooses among the three stored reply names.
        return LanguageHelper.getLocalizedString(simpleReplyNameEng, simpleReplyNameChi, simpleReplyNameSChi);
    }

    public boolean isDefaultLandingPage() {
        return defaultLandingPage;
    }
}
