/*
 * Fetches one vehicle's fuel chart readings for a time window over HTTP and turns the XML reply
 * into chart items. getGraphicsData builds a query string from the two calendars and the vehicle
 * id. It sends that query with the session cookie stored for the activity, then hands the raw
 * response to the inner parser. The parser reads the tank capacities and stamps them onto each
 * data row that follows them.
 */
package com.talrolor.network.tasks.graphics;

import android.app.Activity;

import com.lannonia.model.ChartReportItem;
import com.lannonia.network.PostQueryMaker;
import com.lannonia.utils.TTSessionCookieManager;
import com.lannonia.utils.TalroLorCommonParser;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GraphicsApiConnector {
	public List<ChartReportItem> getGraphicsData(Activity act, String vehicleId, Calendar start, Calendar end) {
		String host = "https://web.fleet-portal.example/GPS/GraphicsReportServlet";
		// Each calendar is split into a date part and a time-of-day part sent as separate
		// parameters, so a start at 14:30:05 gives startHour=14:30:05 next to its startDate.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
			String query = "?startDate="
					+ sdf1.format(start.getTime()) 
					+ "&startHour=" 
					+ sdf2.format(start.getTime())
					+ "&endDate=" 
					+ sdf1.format(end.getTime())
					+ "&endHour=" 
					+ sdf2.format(end.getTime())
					+ "&vehicleId="
					+ vehicleId 
					+ "&dreif="
					+ "1&fullDay=1&includeSpeed=0&sondaNumber=1&type=day_fuel_graphic";
			
		// The empty list means no body parameters are sent, so every argument, including vehicleId
		// appended as given, travels in the URL.
		String response = PostQueryMaker.makeUnencodedQuery(host + query, new ArrayList<>(),TTSessionCookieManager.getSessionCookie(act));
		return new GraphicsDataParser(response).parse();
	}
	
	public class GraphicsDataParser extends TalroLorCommonParser {
		public GraphicsDataParser(String _xml) {
			super(_xml);
		}
		
		/**
		 * Returns the items in document order. On any exception during parsing or number
		 * conversion it prints the stack trace and returns the items added before the failure,
		 * which may be none.
		 */
		public List<ChartReportItem> parse() {
			
			List<ChartReportItem> ret = new LinkedList<ChartReportItem>();
			
			
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				
				xpp.setInput(new StringReader(xml));
				xpp.nextTag();
				// The root element must be response; otherwise require throws and the caller gets
				// an empty list.
				xpp.require(XmlPullParser.START_TAG, "", "response");
				// Capacities stay 0 until a tanks_litres element is read, so data rows that come
				// before it carry 0 for both tanks.
				double tank1 = 0;
				double tank2 = 0;
				// Only START_TAG events are acted on; text, end tags and other events fall through
				// the switch.
				while (xpp.next() != XmlPullParser.END_DOCUMENT) {
		        	  
					switch (xpp.getEventType()) {
				        case XmlPullParser.START_TAG:
				            String name = xpp.getName();
				            
				            
				            if (name.equals("tanks_litres")) {
				            	// A missing attribute yields null, and parsing null throws, which
				            	// ends the whole parse early.
				            	tank1 = Double.parseDouble(xpp.getAttributeValue("", "tank_1"));
				            	tank2 = Double.parseDouble(xpp.getAttributeValue("", "tank_2"));
				            } else if (name.equals("data")) {
				            	ChartReportItem item = new ChartReportItem();
				            	// Every data element needs all nine attributes; one absent or
				            	// non-numeric value stops parsing at that row.
				            	item.setFuel(Float.parseFloat(xpp.getAttributeValue("", "fuel")));
				            	item.setFuel2(Float.parseFloat(xpp.getAttributeValue("", "fuel2")));
				            	item.setRawFuel(Float.parseFloat(xpp.getAttributeValue("", "rawFuel")));
				            	item.setRawFuel2(Float.parseFloat(xpp.getAttributeValue("", "rawFuel2")));
				            	item.setSpeed(Float.parseFloat(xpp.getAttributeValue("", "speed")));
				            	item.setEngine(Integer.parseInt(xpp.getAttributeValue("", "engine")));
				            	item.setTime(Long.parseLong(xpp.getAttributeValue("", "time")));
				            	item.setLat(Double.parseDouble(xpp.getAttributeValue("", "lat")));
				            	item.setLng(Double.parseDouble(xpp.getAttributeValue("", "lng")));
				            	item.setFuel1CapacityLiters(tank1);
				            	item.setFuel2CapacityLiters(tank2);
				            	ret.add(item);
				            } else {
				            	skip(xpp);
				            }
				        }
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
	} 
}
