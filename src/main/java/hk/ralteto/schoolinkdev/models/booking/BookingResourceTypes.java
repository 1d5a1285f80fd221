/*
 * Describes one resource type as received, with its scheduling and repeat rules kept as plain
 * strings and ints.
 */
package hk.ralteto.schoolinkdev.models.booking;

/**
 * A kind of bookable resource. toString is what the selector row shows.
 */
public class BookingResourceTypes {
    public int resourceTypeID;
    public String resourceTypeName;
    // "both", "byPeriod" or "byTime"
    public String scheduleType;
    // "recurring", "consecutive" or anything else for neither
    public String repeatMode;
    public String remarks;
    public int remarksField;
    public int destinationField;

    public String getName() {
        return resourceTypeName;
    }

    /**
     * Only the value 1 counts; 0 or any other number means there is no destination field.
     */
    public boolean hasDestinationField() {
        return destinationField == 1;
    }

    @Override
    public String toString() {
        return getName();
    }
}
