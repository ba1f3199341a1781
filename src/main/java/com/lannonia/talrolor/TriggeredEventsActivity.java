/*
 * Builds the triggered-events list for the shared events screen and, on the same pass, rebuilds
 * the list of upcoming maintenance and document checks. onCreate puts the base EventsActivity into
 * triggered-events mode before its setup runs. selectObjects sorts the vehicles by name and turns
 * each raised event flag into a display string, returned for this pass and also merged into the
 * static triggeredEvents history with its latest time in triggeredEventsTimes. Dated check fields
 * are formatted into CheckEventsActivity.checksEvents, which is cleared at the start of each pass.
 * returnAdapterArray exposes the accumulated history rather than the current pass.
 */
package com.lannonia.talrolor;

import android.os.Bundle;

import com.lannonia.holders.TTVehicle;
import com.lannonia.utils.TruckComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TriggeredEventsActivity extends EventsActivity{
	
	/**
	 * Static, so the history outlives each instance of this activity; through this class each
	 * event string is held once, with the most recently raised at the end.
	 */
	public static ArrayList<String> triggeredEvents = new ArrayList<String>();
	public static HashMap<String, String> triggeredEventsTimes = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class sets
		// itself up.
		modeTriggeredEvents = true;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public ArrayList<String> selectObjects(ArrayList<TTVehicle> list)
	{	
		// Cleared first so the check list holds only this pass's entries.
		CheckEventsActivity.checksEvents.clear();
		ArrayList<String> objToAdd = new ArrayList<String>();
		// Sorts the caller's list in place, so both the event order and the check order follow the
		// name comparator.
		Collections.sort(list, new TruckComparators.TruckNameComparator());
				for(TTVehicle veh : list)
				{
					if(veh.event1trigger)
					{
						String eventStr = veh.alias + " : " + veh.event1name;
						objToAdd.add(eventStr);
						// A re-raised event is moved: its earlier entry is removed, the string is
						// appended again and the map keeps only the latest time. If two vehicles
						// share an alias and event name, this pass returns the string twice but
						// the history holds it once, with the second vehicle's time.
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					if(veh.event2trigger)
					{
						String eventStr = veh.alias + " : " + veh.event2name;
						objToAdd.add(eventStr);
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					if(veh.event3trigger)
					{
						String eventStr = veh.alias + " : " + veh.event3name;
						objToAdd.add(eventStr);
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					if(veh.eventSpeedTrigger)
					{
						// Speed, revolution, temperature and tank events join alias and a resource
						// text with a space, not with " : " and a per-vehicle event name.
						String eventStr = veh.alias +" " + getString(R.string._speeding_event);
						objToAdd.add(eventStr);
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					if(veh.eventRevolutionsTrigger)
					{
						String eventStr = veh.alias +" " + getString(R.string._revolutions_event);
						objToAdd.add(eventStr);
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					if(veh.eventTemperatureTrigger)
					{
						String eventStr = veh.alias + " " + getString(R.string._temperature_event);
						objToAdd.add(eventStr);
						
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					if(veh.eventTankDrainTrigger)
					{
						String eventStr = veh.alias + " " + getString(R.string._tank_drain_event);
						objToAdd.add(eventStr);
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					if(veh.eventTankRefuelTrigger)
					{
						String eventStr = veh.alias+" "  + getString(R.string._tank_refuel_event);
						objToAdd.add(eventStr);
						if(triggeredEventsTimes.containsKey(eventStr))
							triggeredEvents.remove(eventStr);
						triggeredEventsTimes.put(eventStr, veh.time);
						triggeredEvents.add(eventStr);
					}
					// A check line is added only when its field is non-null, non-empty and not the
					// literal "none"; it reads alias, group, label, date, then the remaining
					// amount and its unit.
					if(veh.oilChangeDate!=null && veh.oilChangeDate.length()>0&&!veh.oilChangeDate.equals("none"))
					{
						String eventStr = veh.alias+" "  +  veh.group+ " "+getString(R.string.oilChangeDate) + " " + veh.oilChangeDate + " : " + veh.oilKmLeft + " " + getString(R.string.km_left_suffix);
						CheckEventsActivity.checksEvents.add(eventStr);
					}
					if(veh.grajdanskaDate!=null && veh.grajdanskaDate.length()>0&&!veh.grajdanskaDate.equals("none"))
					{
						String eventStr = veh.alias+" "   + veh.group+ " "+getString(R.string.grajdanskaDate) + " " + veh.grajdanskaDate + " : " + veh.grajdanskaDaysLeft + " " + getString(R.string.days_left_suffix);
						CheckEventsActivity.checksEvents.add(eventStr);
					}
					if(veh.avtokaskoDate!=null && veh.avtokaskoDate.length()>0&&!veh.avtokaskoDate.equals("none"))
					{
						String eventStr = veh.alias+" "  + veh.group+ " "+getString(R.string.avtokaskoDate) + " " + veh.avtokaskoDate + " : " + veh.avtokaskoDaysLeft + " " + getString(R.string.days_left_suffix);
						CheckEventsActivity.checksEvents.add(eventStr);
					}
					if(veh.vinetkaDate!=null && veh.vinetkaDate.length()>0&&!veh.vinetkaDate.equals("none"))
					{
						String eventStr = veh.alias+" "  + veh.group+ " "+getString(R.string.vinetkaDate) + " " + veh.vinetkaDate + " : " + veh.vinetkaDaysLeft + " " + getString(R.string.days_left_suffix);
						CheckEventsActivity.checksEvents.add(eventStr);
					}
					if(veh.gtpDate!=null && veh.gtpDate.length()>0&&!veh.gtpDate.equals("none"))
					{
						String eventStr = veh.alias+" "+veh.group + " "+ getString(R.string.gtpDate) + " " + veh.gtpDate + " : " + veh.gtpDaysLeft + " " + getString(R.string.days_left_suffix);
						CheckEventsActivity.checksEvents.add(eventStr);
					}
					if(veh.tachometerDate!=null && veh.tachometerDate.length()>0&&!veh.tachometerDate.equals("none"))
					{
						String eventStr = veh.alias+" "   + veh.group+ " "+getString(R.string.tachometerDate) + " " + veh.tachometerDate + " : " + veh.tachometerDaysLeft + " " + getString(R.string.days_left_suffix);
						CheckEventsActivity.checksEvents.add(eventStr);
					}
					if(veh.tiresChangeDates!=null && veh.tiresChangeDates.length()>0&&!veh.tiresChangeDates.equals("none"))
					{
						// Tire change dates carry no remaining amount, while the tire entry below
						// shows only kilometres left.
						String eventStr = veh.alias+" "  + veh.group+ " "+getString(R.string.tireChangeDate) + " " + veh.tiresChangeDates;
						CheckEventsActivity.checksEvents.add(eventStr);
					}
					if(veh.tiresKmLeft!=null && veh.tiresKmLeft.length()>0&&!veh.tiresKmLeft.equals("none"))
					{
						String eventStr = veh.alias+" " + veh.group+ " "+getString(R.string.tiresKmLeftDate) + " " + veh.tiresKmLeft + " " + getString(R.string.km_left_suffix);
						CheckEventsActivity.checksEvents.add(eventStr);
					}
				}
		// Returns only this pass's events; returnAdapterArray gives the adapter the accumulated
		// history instead.
		return objToAdd;
	}

	@Override
	public ArrayList<String> returnAdapterArray()
	{
		return triggeredEvents;
	}
}
