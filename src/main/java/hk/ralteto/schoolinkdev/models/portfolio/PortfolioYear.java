/*
 * Holds a school year number and its display name; Serializable, so it fits in an Intent extra.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import java.io.Serializable;

public class PortfolioYear implements Serializable {
    public int schoolYear;
    public String yearName;

    public String getName() {
        return yearName;
    }
}
