/*
 * Carries a parsed report between screens as a Parcelable. writeToParcel flattens the header's
 * fields, then a row count and each row's fields, then vehicleId. The Parcel constructor reads the
 * same values back in exactly that order, so adding, removing or moving a field means changing
 * both methods together. CREATOR is what the framework uses to rebuild the object.
 */
package com.lannonia.holders;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A parsed report: its header, its rows and the vehicle it was requested for. The header and the
 * rows are written field by field into this object's parcel.
 */
public class TTReportResponse implements Parcelable {

    /**
     * Must be non-null before writeToParcel, which reads its fields without a check; reading from
     * a parcel always creates a new one.
     */
    public TTReportHeader header;
    /**
     * Must likewise be non-null when writing, since its size is written ahead of the rows.
     */
    public ArrayList<TTReport> reports;
    public String vehicleId;

    public TTReportResponse() {
    }

    protected TTReportResponse(Parcel in) {
        header = new TTReportHeader();
        header.startWorkDay = in.readString(); header.startWorkTime = in.readString();
        header.endWorkTime = in.readString(); header.endWorkDay = in.readString();
        header.vehicleId = in.readString(); header.vehicleAlias = in.readString();
        header.allTime = in.readString(); header.movingTime = in.readString(); header.idleTime = in.readString();
        header.distance = in.readString(); header.cityDistance = in.readString();
        header.nonCityDistance = in.readString();
        header.fuel = in.readString(); header.fuel100 = in.readString();

        // The count written by writeToParcel tells how many row blocks follow; for example, 3
        // means three blocks, each with the same field layout.
        int count = in.readInt();
        reports = new ArrayList<TTReport>(count);
        for (int i = 0; i < count; i++) {
            TTReport r = new TTReport();
            // A null point is written as a null marker and read back as null; the LatLng class
            // loader lets the parcelled point be rebuilt.
            r.point = in.readParcelable(LatLng.class.getClassLoader());
            r.id = in.readString(); r.difference = in.readString();
            r.endDate = in.readString(); r.endTime = in.readString(); r.movingStatus = in.readString();
            r.startDate = in.readString(); r.startTime = in.readString();
            // readStringList fills the list it is given, so it relies on TTReport creating cells
            // as an empty list.
            in.readStringList(r.cells);
            r.travelledDistanceTotal = in.readString(); r.fuelConsumptionDay = in.readString();
            r.averageConsumptionPer100Km = in.readString();
            r.totalDurationMovement = in.readString(); r.totalDurationRest = in.readString();
            reports.add(r);
        }
        // Read last because it was written after all the rows.
        vehicleId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(header.startWorkDay); dest.writeString(header.startWorkTime);
        dest.writeString(header.endWorkTime); dest.writeString(header.endWorkDay);
        dest.writeString(header.vehicleId); dest.writeString(header.vehicleAlias);
        dest.writeString(header.allTime); dest.writeString(header.movingTime); dest.writeString(header.idleTime);
        dest.writeString(header.distance); dest.writeString(header.cityDistance);
        dest.writeString(header.nonCityDistance);
        dest.writeString(header.fuel); dest.writeString(header.fuel100);

        dest.writeInt(reports.size());
        for (TTReport r : reports) {
            dest.writeParcelable(r.point, flags);
            dest.writeString(r.id); dest.writeString(r.difference);
            dest.writeString(r.endDate); dest.writeString(r.endTime); dest.writeString(r.movingStatus);
            dest.writeString(r.startDate); dest.writeString(r.startTime);
            dest.writeStringList(r.cells);
            dest.writeString(r.travelledDistanceTotal); dest.writeString(r.fuelConsumptionDay);
            dest.writeString(r.averageConsumptionPer100Km);
            dest.writeString(r.totalDurationMovement); dest.writeString(r.totalDurationRest);
        }
        dest.writeString(vehicleId);
    }

    @Override
    public int describeContents() {
        // The content holds no file descriptors, so no flags are reported.
        return 0;
    }

    public static final Creator<TTReportResponse> CREATOR = new Creator<TTReportResponse>() {
        @Override
        public TTReportResponse createFromParcel(Parcel in) {
            return new TTReportResponse(in);
        }

        @Override
        public TTReportResponse[] newArray(int size) {
            return new TTReportResponse[size];
        }
    };
}
