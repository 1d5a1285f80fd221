/*
 * Holds the ID of one category ticked for a portfolio activity.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A category ticked for an activity.
 */
public class PortfolioCategoryRecord {
    public int categoryID;
}
