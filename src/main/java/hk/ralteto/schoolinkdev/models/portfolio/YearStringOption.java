/*
 * A SchoolStringOption whose int value is the labelled school year's start year.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A school year option, valued by its start year.
 */
public class YearStringOption extends SchoolStringOption {
    public YearStringOption(String label, int startYear) {
        super(label, startYear);
    }
}
