/*
 * Holds a portfolio section's ID and its isStudentUpload value as an int.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

public class PortfolioSection {
    public int sectionID;
    public int isStudentUpload;
}
