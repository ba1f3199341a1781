/*
 * Comparators for sorting TTVehicle lists: by alias ignoring case, by group in its natural order,
 * and by numeric speed from fastest to slowest.
 */
package com.lannonia.utils;

import com.lannonia.holders.TTVehicle;

import java.util.Comparator;

public class TruckComparators {

    public static class TruckNameComparator implements Comparator<TTVehicle> {
        @Override
        public int compare(TTVehicle vehicle, TTVehicle vehicle2) {
            return vehicle.alias.compareToIgnoreCase(vehicle2.alias);
        }
    }

    public static class TruckGroupComparator implements Comparator<TTVehicle> {
        @Override
        public int compare(TTVehicle vehicle, TTVehicle vehicle2) {
            return vehicle.group.compareTo(vehicle2.group);
        }
    }

    public static class TruckSpeedComparator implements Comparator<TTVehicle> {
        @Override
        public int compare(TTVehicle vehicle, TTVehicle vehicle2) {
            // Negating the difference puts higher speeds first: 80 against 50 gives -30, so the
            // vehicle at 80 sorts ahead.
            return -1 * (vehicle.getNumericSpeed() - vehicle2.getNumericSpeed());
        }
    }
}
