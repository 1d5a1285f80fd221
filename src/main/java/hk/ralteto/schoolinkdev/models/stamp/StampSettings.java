/*
 * Keeps one row of stamp-feature labels per customer ID, filled from server JSON by updateObject
 * and read back with findByCustomer. The getters turn the stored English, Chinese and Simplified
 * Chinese strings into one localized name through LanguageHelper, and getMenuItemName fills a
 * label pattern with the singular or plural stamp name.
 */
package hk.ralteto.schoolinkdev.models.stamp;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "StampSettings")
public class StampSettings extends Model implements Serializable {

    @Column(name = "customerID")
    public int customerID;

    @Column(name = "mainMenuNameEng")
    public String mainMenuNameEng;

    @Column(name = "mainMenuNameChi")
    public String mainMenuNameChi;

    @Column(name = "mainMenuNameSChi")
    public String mainMenuNameSChi;

    @Column(name = "stampNameEng")
    public String stampNameEng;

    @Column(name = "stampNameEngPlural")
    public String stampNameEngPlural;

    @Column(name = "stampNameChi")
    public String stampNameChi;

    @Column(name = "stampNameSChi")
    public String stampNameSChi;

    public static StampSettings findByCustomer(int customerID) {
        // First row for that customer, or null if none is stored.
        return new Select().from(StampSettings.class).where("customerID = ?", customerID).executeSingle();
    }

    public static void updateObject(JsonObject data) {
        StampSettings model = new StampSettings();
        // customerID and mainMenuNameEng are read directly, so they must be present; the other
        // fields go through APIHelper.asString.
        model.customerID = data.get("customerID").getAsInt();
        model.mainMenuNameEng = data.get("mainMenuNameEng").getAsString();
        model.mainMenuNameChi = APIHelper.asString(data.get("mainMenuNameChi"));
        model.mainMenuNameSChi = APIHelper.asString(data.get("mainMenuNameSChi"));
        model.stampNameEng = APIHelper.asString(data.get("stampNameEng"));
        model.stampNameEngPlural = APIHelper.asString(data.get("stampNameEngPlural"));
        model.stampNameChi = APIHelper.asString(data.get("stampNameChi"));
        model.stampNameSChi = APIHelper.asString(data.get("stampNameSChi"));
        // Deleting only this customer's rows before saving keeps one row per customer and leaves
        // other customers' settings untouched.
        new Delete().from(StampSettings.class).where("customerID = ?", model.customerID).execute();
        model.save();
    }

    public String getMenuItemName(String pattern) {
        // "{{stamps}}" is not matched by the first replace because "stamp" there is followed by
        // "s", not "}}"; with a localized plural of "Stars", "My {{stamps}}" becomes "My Stars".
        return pattern.replace("{{stamp}}", this.getStampName(false)).replace("{{stamps}}", this.getStampName(true));
    }

    public String getMenuName() {
        return LanguageHelper.getLocalizedString(this.mainMenuNameEng, this.mainMenuNameChi, this.mainMenuNameSChi);
    }

    public String getStampName(boolean plural) {
        // The plural flag only swaps the English argument, so both Chinese forms are the same for
        // singular and plural.
        return LanguageHelper.getLocalizedString(plural ? this.stampNameEngPlural : this.stampNameEng, this.stampNameChi, this.stampNameSChi);
    }
}
