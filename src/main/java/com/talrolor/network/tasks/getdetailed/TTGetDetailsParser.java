/*
 * Parses the XML reply to a vehicle detail query and writes its values onto the matching TTVehicle
 * objects the caller already holds. The public parseVehicles checks the root element and returns
 * null if a status element reports a false session. At the first marker element it hands the
 * parser to the private overload, which updates, filters and sorts the caller's list in place and
 * returns that same list. Any exception thrown while parsing is caught in the public method, which
 * then returns null.
 */
package com.talrolor.network.tasks.getdetailed;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.holders.TTVehicle;
import com.lannonia.utils.TruckComparators;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TTGetDetailsParser 
{
	String xml;
	
	public TTGetDetailsParser(String xml)
	{
		this.xml = xml;
	}
	
	/**
	 * Returns null on a rejected session, on any exception, or when the document ends without a
	 * marker element.
	 */
	public ArrayList<TTVehicle> parseVehicles(ArrayList<TTVehicle> currentTrucks)
	{
        try 
        {
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    XmlPullParser parser = factory.newPullParser();
		    parser.setInput(new StringReader(this.xml));
            parser.nextTag();
            // The first tag must be an online element in no namespace; otherwise require throws
            // and the catch below yields null.
            parser.require(XmlPullParser.START_TAG, "", "online");
            while (parser.next() != XmlPullParser.END_DOCUMENT) 
            {
                if(parser.getEventType() != XmlPullParser.START_TAG) 
                {
                    continue;
                }
                String name = parser.getName();
                if(name.equals("status")) 
                {
                	String sessionParam = parser.getAttributeValue("", "session");
    				Log.d("session parse", sessionParam);
    				
                	// Only the text true, in any letter case, counts as a valid session, so a
                	// missing session attribute or any other value makes the whole result null.
                	boolean correctSession = Boolean.parseBoolean(sessionParam);
                	if (!correctSession)
                	{
                		Log.d("session parse", "invalid session");
                		return null;
                	}
                } 
                else if(name.equals("marker")) 
                {
                    // Parsing ends here: the overload consumes the run of markers, and its result
                    // is returned without reading the rest of the document.
                    return parseVehicles(parser, currentTrucks);
                } 
                else 
                {
                    // Unknown elements are skipped with all their children; status is not skipped,
                    // so its content is walked by this same loop.
                    skip(parser);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
	}
	
    /**
     * Works on the caller's list, so anyone else holding that list also sees the updates, removals
     * and sort below.
     */
    private ArrayList<TTVehicle> parseVehicles(XmlPullParser parser, ArrayList<TTVehicle> vehicles) throws XmlPullParserException, IOException 
    {
        // Continues while on text or on any event named marker, start or end tag alike, and stops
        // at the first other tag, such as the closing tag of the root.
        while (parser.getEventType() == XmlPullParser.TEXT || parser.getName().equals("marker"))
        {
        	// Non-start events (end tags, text such as whitespace) between markers are stepped
        	// over.
        	if(parser.getEventType() != XmlPullParser.START_TAG) 
        	{
        		parser.next();
        		continue;
        	}
	        // Markers are matched to vehicles by id with a linear search. The first equal id wins,
	        // and a marker whose id matches no vehicle is passed over.
	        String vehicleId = parser.getAttributeValue("", "vehicleId");
	        TTVehicle truck = null;
	        for (TTVehicle t : vehicles)
	        {
	        	if (t.id.equals(vehicleId))
	        	{
	        		truck = t;
	        		break;
	        	}
	        }
	        if (truck != null)
	        {
	        	double lat = Double.parseDouble(parser.getAttributeValue("", "lat"));
	        	double lng = Double.parseDouble(parser.getAttributeValue("", "lng"));
	        	// A vehicle with a null or empty point list starts a new list holding only this
	        	// position. In the other branch, with a stored head of 42.1, 23.3, a reply with
	        	// the same pair adds nothing, while 42.2, 23.3 becomes the new head.
	        	if (truck.points == null || truck.points.size() == 0)
	        	{
	        		truck.points = new ArrayList<LatLng>();
	        		truck.points.add(new LatLng(lat, lng));
	        	}
	        	else
	        	{
	        		// newest position goes first, only if it moved
	        		LatLng oldPoint = truck.points.get(0);
	        		if (oldPoint.latitude != lat || oldPoint.longitude != lng)
						truck.points.add(0, new LatLng(lat, lng));
	        	}
	        	
				// String attributes are copied as they are, and a missing one sets its field to
				// null.
				truck.date = parser.getAttributeValue("", "date");
				truck.time = parser.getAttributeValue("", "time");
				truck.travelDuration = parser.getAttributeValue("", "parking");
				truck.travelStartDate = parser.getAttributeValue("", "parkingDate");
				truck.travelStartTime = parser.getAttributeValue("", "parkingTime");
				truck.totalDistance = parser.getAttributeValue("", "totalDistance");
				
				// Integer.parseInt throws on a missing or non-numeric value, and
				// Double.parseDouble does the same for the fields that use it. Either way the
				// whole parse ends with null from the public method.
				truck.connectionDelayTime = Integer.parseInt(parser.getAttributeValue("", "timeDelay"));
				truck.revolutions = Integer.parseInt(parser.getAttributeValue("", "revolution"));
				
				truck.speed = parser.getAttributeValue("", "speed");
				truck.temperature = Double.parseDouble(parser.getAttributeValue("", "temperature"));
				truck.temperature2 = Double.parseDouble(parser.getAttributeValue("", "temperature2"));
				truck.fuelPerHour = Double.parseDouble(parser.getAttributeValue("", "fuelPerHour"));
				truck.fuelTank = parser.getAttributeValue("", "rezervoar");
				truck.fuelTank2 = parser.getAttributeValue("", "rezervoar2");
				truck.fuelTankLevel = parser.getAttributeValue("", "fuelLevelLitres");
				truck.fuelTankLevel2 = parser.getAttributeValue("", "fuelLevelLitres2");
				truck.fuelTankLevelPercent = parser.getAttributeValue("", "fuelLevelProcent");
				truck.fuelTankLevelPercent2 = parser.getAttributeValue("", "fuelLevelProcent2");
				truck.ip = parser.getAttributeValue("", "ip");
				truck.reset = parser.getAttributeValue("", "reset");
				truck.engine = parser.getAttributeValue("", "engine");
				truck.vbat = parser.getAttributeValue("", "vbat");
				truck.event1 = parser.getAttributeValue("", "event1");
				truck.event2 = parser.getAttributeValue("", "event2");
				truck.event3 = parser.getAttributeValue("", "event3");
				
				// Only the exact lowercase text true sets these flags, and a missing attribute
				// throws here, which also fails the parse.
				truck.fuelSupport = parser.getAttributeValue("", "fuelSupport").equals("true");
				truck.sondaSupport = parser.getAttributeValue("", "sondaSupport").equals("true");
				truck.sondaSupport2 = parser.getAttributeValue("", "sondaSupport2").equals("true");
				
				truck.event1name = parser.getAttributeValue("", "event1Name");
				truck.event2name = parser.getAttributeValue("", "event2Name");
				truck.event3name = parser.getAttributeValue("", "event3Name");
				
				// Boolean.parseBoolean accepts true in any letter case and turns a missing
				// attribute into false, so these fields never fail the parse.
				truck.event1trigger = Boolean.parseBoolean(parser.getAttributeValue("", "event1Trigger"));
				truck.event2trigger = Boolean.parseBoolean(parser.getAttributeValue("", "event2Trigger"));
				truck.event3trigger = Boolean.parseBoolean(parser.getAttributeValue("", "event3Trigger"));
				
				truck.eventSpeedTrigger = Boolean.parseBoolean(parser.getAttributeValue("", "eventSpeedTrigger"));
				truck.eventRevolutionsTrigger = Boolean.parseBoolean(parser.getAttributeValue("", "eventRevolutionsTrigger"));
				truck.eventTemperatureTrigger = Boolean.parseBoolean(parser.getAttributeValue("", "eventTemperatureTrigger"));
				truck.eventTankDrainTrigger = Boolean.parseBoolean(parser.getAttributeValue("", "eventTankDrainTrigger"));
				truck.eventTankRefuelTrigger = Boolean.parseBoolean(parser.getAttributeValue("", "eventTankRefuelTrigger"));
				
				truck.oilChangeDate = parser.getAttributeValue("", "oilChangeDate");
				
				truck.grajdanskaDate = parser.getAttributeValue("", "grajdanskaDate");
				truck.avtokaskoDate = parser.getAttributeValue("", "avtokaskoDate");
				truck.vinetkaDate = parser.getAttributeValue("", "vinetkaDate");
				truck.gtpDate = parser.getAttributeValue("", "gtpDate");
				truck.tachometerDate = parser.getAttributeValue("", "tachometerDate");
				truck.tiresChangeDates = parser.getAttributeValue("", "tiresChangeDates");
				
				truck.tiresKmLeft = parser.getAttributeValue("", "tiresKmLeft");
				truck.oilKmLeft = parser.getAttributeValue("", "oilKmLeft");
				
				truck.grajdanskaDaysLeft = parser.getAttributeValue("", "grajdanskaDaysLeft");
				truck.avtokaskoDaysLeft = parser.getAttributeValue("", "avtokaskoDaysLeft");
				truck.vinetkaDaysLeft = parser.getAttributeValue("", "vinetkaDaysLeft");
				truck.gtpDaysLeft = parser.getAttributeValue("", "gtpDaysLeft");
				truck.tachometerDaysLeft = parser.getAttributeValue("", "tachometerDaysLeft");
				
				truck.bypass = parser.getAttributeValue("", "bypass");
	        }
	        parser.next();
        }
        // drop vehicles that never got a position
        for (int i = 0; i < vehicles.size(); ++i)
        {
        	if (vehicles.get(i).points == null)
        	{
        		// Stepping i back keeps the index on the element that slid into the removed slot.
        		// For [A without points, B], A is removed at 0 and B, now at 0, is still checked.
        		// Vehicles whose points were set before this call stay, even when this reply had
        		// no marker for them.
        		vehicles.remove(i--);
        	}
        }
        
        Collections.sort(vehicles, new TruckComparators.TruckGroupComparator());
        
        return vehicles;
    }
    
    /**
     * Precondition: the parser sits on a start tag, else IllegalStateException. For a start tag a
     * holding child b, depth goes 1, then 2 on b, 1 on b's end and 0 on a's end. That leaves the
     * parser on a's end tag for the caller's next call to move past.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        
        int depth = 1;
        while (depth != 0) 
        {
            switch (parser.next()) 
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
   }
}
