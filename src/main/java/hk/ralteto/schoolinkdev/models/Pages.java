/*
 * Reads the stored school pages as a tree: each row points at its parent through parentPageID, so
 * a menu is built by asking for the children of 0 and then of each chosen pageID. Children come
 * back in sortOrder order, and titles are resolved for the current language only when read.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

/**
 * The school's pages last synced (signed-in or public ones); top level pages have parentPageID 0.
 */
@Table(name = "Pages")
public class Pages extends Model {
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
    @Column(name = "pageContent")
    public String pageContent;
    @Column(name = "pageLink")
    public String pageLink;
    @Column(name = "sortOrder")
    int sortOrder;

    public static List<Pages> findAllPages() {
        return findSubPages(0);
    }

    /**
     * Returns the direct children only, not deeper descendants; rows with equal sortOrder have no
     * set order among themselves.
     */
    public static List<Pages> findSubPages(int pageID) {
        return new Select().from(Pages.class).where("parentPageID = ?", pageID).orderBy("sortOrder").execute();
    }

    public static Pages findPage(int pageID) {
        return new Select().from(Pages.class).where("pageID = ?", pageID).executeSingle();
    }

    public String getPageTitle() {
        return LanguageHelper.getLocalizedString(pageTitleEng, pageTitleChi, pageTitleSChi);
    }
}
