/*
 * Stores the login screen's button tree in the same way as Pages: a parentPageID link on each row,
 * with 0 for the top level. Each button also carries its own display data, kept as text: the
 * colour strings, the openInApp flag and pageLink.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

/**
 * The login page's buttons (parentPageID 0) and their sub pages.
 */
@Table(name = "StartupPage")
public class StartupPage extends Model {
    @Column(name = "pageID")
    public int pageID;
    @Column(name = "parentPageID")
    int parentPageID;
    @Column(name = "pageTitleEng")
    String pageTitleEng;
    @Column(name = "pageTitleChi")
    String pageTitleChi;
    @Column(name = "pageTitleSChi")
    String pageTitleSChi;
    @Column(name = "pageLink")
    String pageLink;
    @Column(name = "pageContent")
    public String pageContent;
    @Column(name = "openInApp")
    public boolean openInApp;
    @Column(name = "textColor")
    public String textColor;
    @Column(name = "buttonColor")
    public String buttonColor;
    @Column(name = "sortOrder")
    int sortOrder;

    public static List<StartupPage> findAllPages() {
        return findSubPages(0);
    }

    /**
     * Returns the direct children of the given pageID in sortOrder order; findAllPages is this
     * call with 0.
     */
    public static List<StartupPage> findSubPages(int pageID) {
        return new Select().from(StartupPage.class).where("parentPageID = ?", pageID).orderBy("sortOrder").execute();
    }

    /**
     * Returns null when no stored row has this pageID.
     */
    public static StartupPage findPage(int pageID) {
        return new Select().from(StartupPage.class).where("pageID = ?", pageID).executeSingle();
    }

    public String getPageTitle() {
        return LanguageHelper.getLocalizedString(pageTitleEng, pageTitleChi, pageTitleSChi);
    }

    /**
     * pageLink is package-private, so code outside this package can read it only through this
     * getter.
     */
    public String getPageLink() {
        return pageLink;
    }
}
