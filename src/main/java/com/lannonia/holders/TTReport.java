package com.lannonia.holders;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One report row: a stop or a movement of the day report, or one day of the month report.
 */
public class TTReport {

    public LatLng point;
    public String id;
    public String difference;
    public String endDate, endTime;
    public String movingStatus;
    public String startDate, startTime;
    /**
     * Created here so the parcel reader has a list for readStringList to fill.
     */
    public ArrayList<String> cells = new ArrayList<String>();

    // month report only
    public String travelledDistanceTotal, fuelConsumptionDay, averageConsumptionPer100Km;
    public String totalDurationMovement, totalDurationRest;
}
