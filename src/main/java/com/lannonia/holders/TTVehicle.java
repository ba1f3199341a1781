/*
 * Holds one vehicle's fleet entry plus its latest polled state, and is passed between screens as a
 * Parcelable. writeToParcel writes the strings, the point list, the ints and the doubles in one
 * fixed order, and ends with a twelve-entry boolean array. The Parcel constructor reads them back
 * in the same order and unpacks that array by index. Adding or reordering a field therefore means
 * changing both methods and, for a boolean, both array positions. getNumericSpeed turns the speed
 * text into a number, falling back to 0.
 */
package com.lannonia.holders;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A fleet vehicle: id, alias and group from the fleet list, the rest from the details poll.
 * points stays null until the first position arrives; index 0 is the newest position.
 */
public class TTVehicle implements Parcelable {

    /**
     * Written and read first; alias and group are the values the adapters match the filter against
     * and show in each row.
     */
    public String id, alias, group;
    public ArrayList<LatLng> points;
    public String date, time, travelDuration, travelStartDate, travelStartTime, totalDistance;
    /**
     * These ints and the doubles below default to 0 until filled, and they are parcelled as raw
     * numbers, not text.
     */
    public int connectionDelayTime, revolutions;
    public String speed;
    public double temperature, temperature2, fuelPerHour;
    public String fuelTank, fuelTank2, fuelTankLevel, fuelTankLevel2, fuelTankLevelPercent, fuelTankLevelPercent2;
    public String ip, reset, engine, vbat, event1, event2, event3;
    /**
     * These booleans and the trigger flags below travel in the parcel's boolean array, not one by
     * one.
     */
    public boolean fuelSupport, sondaSupport, sondaSupport2;
    public String event1name, event2name, event3name;
    public boolean event1trigger, event2trigger, event3trigger, eventSpeedTrigger, eventRevolutionsTrigger,
            eventTemperatureTrigger, eventTankDrainTrigger, eventTankRefuelTrigger;
    public String oilChangeDate, grajdanskaDate, avtokaskoDate, vinetkaDate, gtpDate, tachometerDate, tiresChangeDates;
    public String tiresKmLeft, oilKmLeft;
    public String grajdanskaDaysLeft, avtokaskoDaysLeft, vinetkaDaysLeft, gtpDaysLeft, tachometerDaysLeft;
    public String bypass;
    // every vehicle starts shown on the map
    public boolean selected = true;

    public TTVehicle() {
    }

    /**
     * The speed as a number, 0 when it is missing or not an integer.
     */
    public int getNumericSpeed() {
        // Example: "80" gives 80, while "80.5", "" and null all give 0, since parseInt throws
        // NumberFormatException for each of them.
        try {
            return Integer.parseInt(speed);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected TTVehicle(Parcel in) {
        id = in.readString(); alias = in.readString(); group = in.readString();
        // A list written as null comes back as null, so a vehicle with no position yet still has
        // null points after the trip; writeTypedList and createTypedArrayList must stay paired for
        // this to hold.
        points = in.createTypedArrayList(LatLng.CREATOR);
        date = in.readString(); time = in.readString(); travelDuration = in.readString();
        travelStartDate = in.readString(); travelStartTime = in.readString(); totalDistance = in.readString();
        connectionDelayTime = in.readInt(); revolutions = in.readInt();
        speed = in.readString();
        temperature = in.readDouble(); temperature2 = in.readDouble(); fuelPerHour = in.readDouble();
        fuelTank = in.readString(); fuelTank2 = in.readString();
        fuelTankLevel = in.readString(); fuelTankLevel2 = in.readString();
        fuelTankLevelPercent = in.readString(); fuelTankLevelPercent2 = in.readString();
        ip = in.readString(); reset = in.readString(); engine = in.readString(); vbat = in.readString();
        event1 = in.readString(); event2 = in.readString(); event3 = in.readString();
        event1name = in.readString(); event2name = in.readString(); event3name = in.readString();
        oilChangeDate = in.readString(); grajdanskaDate = in.readString(); avtokaskoDate = in.readString();
        vinetkaDate = in.readString(); gtpDate = in.readString(); tachometerDate = in.readString();
        tiresChangeDates = in.readString(); tiresKmLeft = in.readString(); oilKmLeft = in.readString();
        grajdanskaDaysLeft = in.readString(); avtokaskoDaysLeft = in.readString(); vinetkaDaysLeft = in.readString();
        gtpDaysLeft = in.readString(); tachometerDaysLeft = in.readString(); bypass = in.readString();
        // Indices 0 to 11 follow the array literal in writeToParcel, and selected is the last
        // entry.
        boolean[] flags = in.createBooleanArray();
        fuelSupport = flags[0]; sondaSupport = flags[1]; sondaSupport2 = flags[2];
        event1trigger = flags[3]; event2trigger = flags[4]; event3trigger = flags[5];
        eventSpeedTrigger = flags[6]; eventRevolutionsTrigger = flags[7]; eventTemperatureTrigger = flags[8];
        eventTankDrainTrigger = flags[9]; eventTankRefuelTrigger = flags[10]; selected = flags[11];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id); dest.writeString(alias); dest.writeString(group);
        dest.writeTypedList(points);
        dest.writeString(date); dest.writeString(time); dest.writeString(travelDuration);
        dest.writeString(travelStartDate); dest.writeString(travelStartTime); dest.writeString(totalDistance);
        dest.writeInt(connectionDelayTime); dest.writeInt(revolutions);
        dest.writeString(speed);
        dest.writeDouble(temperature); dest.writeDouble(temperature2); dest.writeDouble(fuelPerHour);
        dest.writeString(fuelTank); dest.writeString(fuelTank2);
        dest.writeString(fuelTankLevel); dest.writeString(fuelTankLevel2);
        dest.writeString(fuelTankLevelPercent); dest.writeString(fuelTankLevelPercent2);
        dest.writeString(ip); dest.writeString(reset); dest.writeString(engine); dest.writeString(vbat);
        dest.writeString(event1); dest.writeString(event2); dest.writeString(event3);
        dest.writeString(event1name); dest.writeString(event2name); dest.writeString(event3name);
        dest.writeString(oilChangeDate); dest.writeString(grajdanskaDate); dest.writeString(avtokaskoDate);
        dest.writeString(vinetkaDate); dest.writeString(gtpDate); dest.writeString(tachometerDate);
        dest.writeString(tiresChangeDates); dest.writeString(tiresKmLeft); dest.writeString(oilKmLeft);
        dest.writeString(grajdanskaDaysLeft); dest.writeString(avtokaskoDaysLeft); dest.writeString(vinetkaDaysLeft);
        dest.writeString(gtpDaysLeft); dest.writeString(tachometerDaysLeft); dest.writeString(bypass);
        // The order of this array is the index table the Parcel constructor uses, so adding a flag
        // means extending both places.
        dest.writeBooleanArray(new boolean[] { fuelSupport, sondaSupport, sondaSupport2,
                event1trigger, event2trigger, event3trigger,
                eventSpeedTrigger, eventRevolutionsTrigger, eventTemperatureTrigger,
                eventTankDrainTrigger, eventTankRefuelTrigger, selected });
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * The framework uses this to rebuild vehicles, for example through
     * getParcelableArrayListExtra.
     */
    public static final Creator<TTVehicle> CREATOR = new Creator<TTVehicle>() {
        @Override
        public TTVehicle createFromParcel(Parcel in) {
            return new TTVehicle(in);
        }

        @Override
        public TTVehicle[] newArray(int size) {
            return new TTVehicle[size];
        }
    };
}
