/*
 * Holds one portfolio category with English and Chinese names and a ticked flag; its text form is
 * the localized name.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A portfolio category; ticked follows the category's check row in the portfolio forms.
 */
public class PortfolioCategoryType {
    public int categoryID;
    public String nameEng;
    public String nameChi;
    public boolean ticked;

    /**
     * Always the English name, whatever language the app shows.
     */
    public String getEngString() {
        return nameEng;
    }

    @Override
    public String toString() {
        // The label pickers and lists show; nameChi fills both non-English arguments of the
        // helper.
        return LanguageHelper.getLocalizedString(nameEng, nameChi, nameChi);
    }
}
