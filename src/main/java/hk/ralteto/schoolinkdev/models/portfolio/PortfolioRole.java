/*
 * Holds a participating role's ID and name; toString gives the name shown by the picker.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A participating role; shown by name in the role picker.
 */
public class PortfolioRole {
    public int roleID;
    public String roleName;

    @Override
    public String toString() {
        return roleName;
    }
}
