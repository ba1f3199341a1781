/*
 * Turns a route reply into LatLng points in document order. The root must be a route element.
 * Point elements are read, and a points element is entered rather than skipped so its point
 * children are found; every other element goes to the inherited skip. A point without valid lat
 * and lng makes parsePoint return null, and only that point is dropped.
 */
package com.talrolor.network.tasks.getdetailedroute;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.utils.TalroLorCommonParser;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TTGetRouteParser extends TalroLorCommonParser
{
	public TTGetRouteParser(String xml)
	{
		super(xml);
	}
	
	/**
     * Parses the route points from the XML response
     * @return The parsed points, or null on error
     */
    public ArrayList<LatLng> parseReport() 
    {
    	try
    	{
	    	ArrayList<LatLng> points = new ArrayList<LatLng>();
	    	
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(new StringReader(this.xml));
		    
		    xpp.nextTag();
		    xpp.require(XmlPullParser.START_TAG, "", "route");
		    
	        // Read all elements until the end of the document
	        while (xpp.next() != XmlPullParser.END_DOCUMENT) 
	        {
	            if(xpp.getEventType() != XmlPullParser.START_TAG) continue;
	            
	            String tagName = xpp.getName();
	            
	            if(tagName.equals("point")) 
	            {
	            	LatLng point = parsePoint(xpp);
	            	if (point != null)
	            		points.add(point); 
	            } 
	            else if (tagName.equals("points"))
	            {
	            	// descend into the points container
	            } else 
	            {
	                // Skip any other element with its children
	                skip(xpp);
	            }
	        }
	        return points;
    	}
    	catch (Exception e) 
    	{
	        e.printStackTrace();
	        return null;
	    }
    }
    
    public LatLng parsePoint(XmlPullParser parser)
    {
    	try
    	{
			// A missing attribute makes parseDouble throw, which is caught below, so only this
			// point is lost.
			double lat = Double.parseDouble(parser.getAttributeValue("", "lat"));
			double lng = Double.parseDouble(parser.getAttributeValue("", "lng"));
			
			return new LatLng(lat, lng);
    	} catch (Exception e) 
    	{
	        e.printStackTrace();
	        return null;
	    }
    }
}
