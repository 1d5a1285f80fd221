/*
 * Keeps one settings row per customer in the PortfolioSettings table: findByCustomer loads it,
 * getMenuName gives the menu label, and isInside, isOutside and isBoth test locationMode.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * The customer's portfolio settings: the menu name, where activities may take place
 * (locationMode "inside", "outside" or "both") and the participating roles (not stored).
 */
@Table(name = "PortfolioSettings")
public class PortfolioSettings extends Model {
    @Column(name = "customerID")
    public int customerID;

    @Column(name = "menuName")
    public String menuName;

    @Column(name = "locationMode")
    public String locationMode;

    public List<PortfolioRole> roles;

    public static PortfolioSettings findByCustomer(int customerID) {
        return new Select().from(PortfolioSettings.class).where("customerID = ?", customerID).executeSingle();
    }

    public String getMenuName() {
        return menuName;
    }

    /**
     * The three tests compare exact lowercase strings: a null or unknown mode makes all three
     * false, and calling equals on the literal keeps a null locationMode from throwing.
     */
    public boolean isInside() {
        return "inside".equals(locationMode);
    }

    public boolean isOutside() {
        return "outside".equals(locationMode);
    }

    public boolean isBoth() {
        return "both".equals(locationMode);
    }
}
