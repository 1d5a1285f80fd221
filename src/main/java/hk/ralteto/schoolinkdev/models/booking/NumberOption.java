/*
 * Pairs a shown label with an int value; toString gives the label.
 */
package hk.ralteto.schoolinkdev.models.booking;

public class NumberOption {
    public String label;
    public int value;

    public NumberOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
