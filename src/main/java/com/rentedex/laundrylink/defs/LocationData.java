/*
 * Holds one laundry location as an immutable value: the constructor fills all nine fields once and
 * the getters only read them back. getId and getLocationID return the same field, and the city,
 * state and ZIP getters return empty text whatever was passed in.
 */
package com.rentedex.laundrylink.defs;

/**
 * One laundry location as the location searches and RefreshLocation2 return it. The server sends the
 * whole address as one line, StoreAddress, and no separate city, state or ZIP code, so those read
 * as empty text.
 */
public final class LocationData
{
    private final int distanceInMiles;
    private final String locationID;
    private final String databaseID;
    private final String groupID;
    private final double latitude;
    private final double longitude;
    private final String storeName;
    private final String storeAddress;
    private final boolean cycleView;

    public LocationData(int distanceInMiles, String locationID, String databaseID, String groupID,
                        double latitude, double longitude, String storeName, String storeAddress,
                        boolean cycleView)
    {
        this.distanceInMiles = distanceInMiles;
        this.locationID = locationID;
        this.databaseID = databaseID;
        this.groupID = groupID;
        this.latitude = latitude;
        this.longitude = longitude;
        this.storeName = storeName;
        this.storeAddress = storeAddress;
        this.cycleView = cycleView;
    }

    /**
     * Same value as getLocationID, since both return locationID, so either name can be used as the
     * location's key.
     */
    public String getId()
    {
        return locationID;
    }

    public String getLocationID()
    {
        return locationID;
    }

    public String getDatabaseID()
    {
        return databaseID;
    }

    public boolean isCycleView()
    {
        return cycleView;
    }

    public String getName()
    {
        return storeName;
    }

    public String getAddress()
    {
        return storeAddress;
    }

    /**
     * Always empty text, as are getState and getZipCode, because the full address arrives in
     * storeAddress. A caller that builds "city, state ZIP" from these three gets only the
     * separators.
     */
    public String getCity()
    {
        return "";
    }

    public String getState()
    {
        return "";
    }

    public String getZipCode()
    {
        return "";
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }
}
