/*
 * Holds the homework module's display name in three language columns, read from a single stored
 * row.
 */
package hk.ralteto.schoolinkdev.models.homework;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

@Table(name = "HWSetting")
public class HWSetting extends Model {
    @Column(name = "moduleNameEng")
    String moduleNameEng;
    @Column(name = "moduleNameChi")
    String moduleNameChi;
    @Column(name = "moduleNameSChi")
    String moduleNameSChi;

    public static HWSetting hwSetting() {
        // Takes the first row with no filter; returns null when the table is empty.
        return new Select().from(HWSetting.class).executeSingle();
    }

    public String getName() {
        return LanguageHelper.getLocalizedString(moduleNameEng, moduleNameChi, moduleNameSChi);
    }
}
