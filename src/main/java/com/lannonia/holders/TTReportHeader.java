package com.lannonia.holders;

/**
 * The report's summary, filled from its userdata fields.
 */
public class TTReportHeader {

    /**
     * Every value is text as received. The parcel order is fixed in TTReportResponse, not here.
     */
    public String startWorkDay, startWorkTime, endWorkTime, endWorkDay;
    public String vehicleId, vehicleAlias;
    public String allTime, movingTime, idleTime;
    public String distance, cityDistance, nonCityDistance;
    public String fuel, fuel100;
}
