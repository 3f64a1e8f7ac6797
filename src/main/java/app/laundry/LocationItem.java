package app.laundry;

/**
 * One laundry location in the change-location list and on its map. Two items are equal when
 * their ids match, whatever their selection. "Selected" is fixed when the item is made: the
 * account's current location (its marker icon, "set default", and choosing it changes nothing);
 * setSelected marks the item the user tapped last (list highlight), which the screen resets on
 * each tap.
 */
public class LocationItem {
    private final String name;
    private final String id;
    private final String address;
    private final String city;
    private final double latitude;
    private final double longitude;
    private final String state;
    private final String zipCode;
    private final boolean selected;
    private boolean highlighted;

    public LocationItem(String name, String id, String address, String city, double latitude, double longitude, String state, String zipCode, boolean selected) {
        this.name = name;
        this.id = id;
        this.address = address;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.state = state;
        this.zipCode = zipCode;
        this.selected = selected;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.name;
    }

    /**
     * The address line shown under the title, e.g. "12 Main St, Springfield, IL 62701".
     */
    public String getKey() {
        return this.address + ", " + this.city + ", " + this.state + " " + this.zipCode;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * An item without an id stands for no real location.
     */
    public boolean isPlaceholder() {
        return this.id == null;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.highlighted = selected;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationItem)) {
            return false;
        }
        return this.id != null && this.id.equals(((LocationItem) o).id);
    }

    @Override
    public int hashCode() {
        return this.id == null ? 0 : this.id.hashCode();
    }
}
