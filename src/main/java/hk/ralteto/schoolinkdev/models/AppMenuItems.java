/*
 * Stores the menu modules as database rows and returns them in display order, with names in the
 * app's language.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

/**
 * The customer's modules the signed-in user sees in the drawer and the app menu.
 */
@Table(name = "AppMenuItems")
public class AppMenuItems extends Model {
    /**
     * moduleName is the only public field; the names are read through getName.
     */
    @Column(name = "moduleName")
    public String moduleName;
    @Column(name = "nameEng")
    String nameEng;
    @Column(name = "nameChi")
    String nameChi;
    @Column(name = "nameSChi")
    String nameSChi;
    @Column(name = "sortOrder")
    int sortOrder;

    public static List<AppMenuItems> getMenuItems() {
        // Rows come back in ascending sortOrder.
        return new Select().from(AppMenuItems.class).orderBy("sortOrder").execute();
    }

    public String getName() {
        // LanguageHelper chooses among the three stored names.
        return LanguageHelper.getLocalizedString(nameEng, nameChi, nameSChi);
    }
}
