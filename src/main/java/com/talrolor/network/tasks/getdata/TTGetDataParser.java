/*
 * Reads the fleet configuration XML into a list of vehicles sorted by group. The public
 * parseVehicles walks the document from a required configuration root, checks a status element's
 * session flag, skips unrelated elements with skip, and hands the parser to the private overload
 * when it meets a vehicles element. Any exception or a failed session check yields null instead of
 * a list.
 */
package com.talrolor.network.tasks.getdata;

import android.util.Log;

import com.lannonia.holders.TTVehicle;
import com.lannonia.utils.TruckComparators;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TTGetDataParser {
	String xml;
	public TTGetDataParser(String xml){
		this.xml = xml;
	}
	
	public  ArrayList<TTVehicle> parseVehicles(){
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "configuration");
			//Iterate until the end of the doc
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if ( parser.getEventType() == XmlPullParser.START_TAG){
					String name = parser.getName();
					if (name.equals("status")){  
						String sessionParam = parser.getAttributeValue("", "session");
						Log.d("session parse", sessionParam);
						// parseBoolean is true only for "true" in any letter case, so any other
						// session value counts as an invalid session.
						boolean status = Boolean.parseBoolean(sessionParam);
						if (!status){
							Log.d("session parse", "invalid session");
							return null;
						}else{
							// The children of a valid status element are not skipped; the loop
							// goes on reading into them.
							continue;
						}
					}
					if (name.equals("vehicles")){
						return parseVehicles(parser);
					}
					else{
						skip(parser);
					}
				}
			}
			// Reached only when the document has no vehicles element.
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	 }
	
	
	  //parses the vehicles of the fleet
	  private  ArrayList<TTVehicle> parseVehicles(XmlPullParser parser) throws XmlPullParserException, IOException {
		  ArrayList<TTVehicle> vehicles = new ArrayList<TTVehicle>();
	      while (true) {
	          int eventType = parser.next();
	          	  String vehicleTag = parser.getName();
	          	  if (eventType == XmlPullParser.END_TAG) {
		        	  if (vehicleTag.equals("vehicles")) break; //reached end of vehicles
		          }
		          // The event check comes first, so a text event, whose name is null, never
		          // reaches equals.
		          if (parser.getEventType() == XmlPullParser.START_TAG && vehicleTag.equals("vehicle")){ //new vehicle
		        	  TTVehicle newVehicle = new TTVehicle();
		        	  newVehicle.id = parser.getAttributeValue("", "id");
		        	  newVehicle.alias = parser.getAttributeValue("", "alias");
		        	  newVehicle.group = parser.getAttributeValue("", "group");
		        	  vehicles.add(newVehicle);
		        	  
		          }
	      }
	      //sort by groups
	      Collections.sort(vehicles, new TruckComparators.TruckGroupComparator());
	      // Collections.sort is stable, so vehicles the group comparator ranks equal stay in
	      // document order.
	      return vehicles;
	  }

	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    // Counts the open elements, starting from the current one; for <a><b/></a> the depth goes
	    // 1, 2, 1, 0 and the method stops on </a>.
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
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
