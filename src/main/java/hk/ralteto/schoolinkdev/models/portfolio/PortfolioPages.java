/*
 * Stores portfolio information pages as a tree in the PortfolioPages table: each row names its
 * parent by parentPageID, and the static finders look a page up by pageID or list one parent's
 * children. The menu starts from findAllPages, and each page's children come from findSubPages
 * with its pageID as the parent.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A portfolio information page; parentPageID 0 marks a top-level page.
 */
@Table(name = "PortfolioPages")
public class PortfolioPages extends Model {
    @Column(name = "pageID")
    public int pageID;

    @Column(name = "parentPageID")
    public int parentPageID;

    @Column(name = "pageTitle")
    public String pageTitle;

    @Column(name = "content")
    public String content;

    @Column(name = "sortOrder")
    public int sortOrder;

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * Returns the first row whose pageID matches; pageID is a column of its own, separate from the
     * model's row ID.
     */
    public static PortfolioPages findPage(int pageID) {
        return new Select().from(PortfolioPages.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<PortfolioPages> findSubPages(int parentPageID) {
        // Children come back ordered by sortOrder, ascending, so the menu order follows that
        // column rather than insertion order.
        return new Select().from(PortfolioPages.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder").execute();
    }

    /**
     * The top-level pages, which the portfolio menu lists.
     */
    public static List<PortfolioPages> findAllPages() {
        return findSubPages(0);
    }
}
