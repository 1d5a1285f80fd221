/*
 * Pairs a shown label with a String value; toString gives the label.
 */
package hk.ralteto.schoolinkdev.models.booking;

public class StringOption {
    public String label;
    public String value;

    public StringOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
