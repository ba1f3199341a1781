/*
 * Parses a day report XML with a rows root into a TTReportResponse holding a header and a list of
 * TTReport rows. Each row element starts a new report built from its attributes, and each cell
 * element after it adds its text to that report, so cells are tied to rows by document order.
 * userdata fills the header through the inherited parseField, other elements are skipped, and any
 * exception makes the whole result null.
 */
package com.talrolor.network.tasks.getdayreport;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.holders.TTReport;
import com.lannonia.holders.TTReportHeader;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.utils.TalroLorCommonParser;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TTGetDayReportParser extends TalroLorCommonParser {

	private final String TAG = "TTGetDayReportParser";
	public TTGetDayReportParser(String xml) {
		super(xml);
	}

	public TTReportResponse parseReport() {
		try {
			TTReportResponse dayReport = new TTReportResponse();
			dayReport.header = new TTReportHeader();
			dayReport.reports = new ArrayList<TTReport>();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			TTReport report = null;
			Log.d(TAG, "xml: " + xml);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "rows");

			// Iterate until the end of the doc
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("row")) {
						report = parseReport(parser);
						if (report != null) {
							dayReport.reports.add(report);
						}
					} else if (name.equals("userdata")) {
						parseField(dayReport.header, parser);
					} else if (name.equals("cell")) {
						// Moves ahead to the cell's text; an empty cell stops at its end tag and
						// reads as "".
						int event;
						while ((event = parser.next()) != XmlPullParser.TEXT && event != XmlPullParser.END_TAG) {
						}
						if (report != null) { // cells belong to the last parsed row
							String field = event == XmlPullParser.TEXT ? parser.getText() : "";
							report.cells.add(field);
						}
					} else {
						skip(parser);
					}
				}
			}
			return dayReport;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public TTReport parseReport(XmlPullParser parser) {
		String lat = parser.getAttributeValue("", "lat");
		// A missing lat or the text none becomes 0; for lat="none" and lng="24.1" the point is
		// (0.0, 24.1).
		if (lat == null || lat.equals("none")) {
			lat = "0";
		}
		String lng = parser.getAttributeValue("", "lng");
		if (lng == null || lng.equals("none")) {
			lng = "0";
		}
		TTReport report = new TTReport();

		// Any other non-numeric coordinate throws NumberFormatException, which reaches the catch
		// in parseReport() and drops the whole report, not only this row.
		report.point = new LatLng(Double.parseDouble(lat),
				Double.parseDouble(lng));
		// Absent attributes leave these fields null.
		report.id = parser.getAttributeValue("", "id");
		report.difference = parser.getAttributeValue("", "difference");
		report.endDate = parser.getAttributeValue("", "endDate");
		report.endTime = parser.getAttributeValue("", "endTime");
		report.movingStatus = parser.getAttributeValue("", "movingStatus");
		report.startDate = parser.getAttributeValue("", "startDate");
		report.startTime = parser.getAttributeValue("", "startTime");
		return report;
	}
}
