/*
 * Pairs a displayed label with an int value; toString returns the label, so an adapter shows it
 * while code reads value.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A picker option: the label shown and the value sent.
 */
public class SchoolStringOption {
    public String label;
    public int value;

    public SchoolStringOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
