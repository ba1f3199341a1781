/*
 * Builds the check rows for EventsActivity. selectObjects turns each vehicle's date and
 * remaining-amount fields into text rows in the static checksEvents list, and returnAdapterArray
 * hands that same list back for display.
 */
package com.lannonia.talrolor;

import com.lannonia.holders.TTVehicle;
import com.lannonia.utils.TruckComparators;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The maintenance checks (insurance, vignette, inspection, service dates) of the given vehicles.
 */
public class CheckEventsActivity extends EventsActivity {

    /**
     * Static, so it is shared by every instance and outlives the screen; selectObjects clears it
     * before each rebuild.
     */
    public static ArrayList<String> checksEvents = new ArrayList<String>();

    @Override
    public ArrayList<String> selectObjects(ArrayList<TTVehicle> list) {
        checksEvents.clear();
        // Sorts the caller's list in place, so the rows are grouped per vehicle in comparator
        // order, with each vehicle's checks in the fixed order below.
        Collections.sort(list, new TruckComparators.TruckNameComparator());
        for (TTVehicle veh : list) {
            addCheck(veh, R.string.oilChangeDate, veh.oilChangeDate, " : " + veh.oilKmLeft + " " + getString(R.string.km_left_suffix));
            addCheck(veh, R.string.grajdanskaDate, veh.grajdanskaDate, " : " + veh.grajdanskaDaysLeft + " " + getString(R.string.days_left_suffix));
            addCheck(veh, R.string.avtokaskoDate, veh.avtokaskoDate, " : " + veh.avtokaskoDaysLeft + " " + getString(R.string.days_left_suffix));
            addCheck(veh, R.string.vinetkaDate, veh.vinetkaDate, " : " + veh.vinetkaDaysLeft + " " + getString(R.string.days_left_suffix));
            addCheck(veh, R.string.gtpDate, veh.gtpDate, " : " + veh.gtpDaysLeft + " " + getString(R.string.days_left_suffix));
            addCheck(veh, R.string.tachometerDate, veh.tachometerDate, " : " + veh.tachometerDaysLeft + " " + getString(R.string.days_left_suffix));
            addCheck(veh, R.string.tireChangeDate, veh.tiresChangeDates, "");
            // Example: alias "T1", group "North" and tiresKmLeft "1200" give "T1 North", the
            // tiresKmLeftDate label, "1200" and the km suffix, separated by spaces and with no
            // colon.
            addCheck(veh, R.string.tiresKmLeftDate, veh.tiresKmLeft, " " + getString(R.string.km_left_suffix));
        }
        return checksEvents;
    }

    /**
     * Adds "alias group label value" plus the tail, skipping null, empty and "none" values.
     */
    private void addCheck(TTVehicle veh, int label, String value, String tail) {
        if (value != null && value.length() > 0 && !value.equals("none")) {
            checksEvents.add(veh.alias + " " + veh.group + " " + getString(label) + " " + value + tail);
        }
    }

    @Override
    public ArrayList<String> returnAdapterArray() {
        return checksEvents;
    }
}
