/*
 * Caches one localized module-name record in the local ActiveAndroid table: updateObject replaces
 * whatever rows exist with a row built from server JSON, speSettings reads it back, and getName
 * picks the English, Chinese or Simplified Chinese name through LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.spe;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "SPESettings")
public class SPESettings extends Model implements Serializable {

    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public SPESettings() {
        super();
    }

    public static SPESettings speSettings() {
        // Returns the first row, or null before updateObject has stored one.
        return new Select().from(SPESettings.class).executeSingle();
    }

    public static void updateObject(JsonObject data) {
        // All three fields are read before the delete, so a missing key throws here and leaves the
        // old row in place.
        SPESettings model = new SPESettings();
        model.moduleNameEng = data.get("moduleNameEng").getAsString();
        model.moduleNameChi = data.get("moduleNameChi").getAsString();
        model.moduleNameSChi = data.get("moduleNameSChi").getAsString();
        new Delete().from(SPESettings.class).execute();
        model.save();
    }

    public String getName() {
        return LanguageHelper.getLocalizedString(this.moduleNameEng, this.moduleNameChi, this.moduleNameSChi);
    }
}
