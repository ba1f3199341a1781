/*
 * Turns the report XML into a TTReportResponse that holds a header and a list of TTReport rows.
 * parseReport() walks the document with a pull parser, starting from the root rows element. Each
 * row start tag is read by parseReport(XmlPullParser) from its attributes alone, userdata goes to
 * the inherited parseField, and any other element goes to the inherited skip. Any exception during
 * the walk throws away the partial result and returns null.
 */
package com.talrolor.network.tasks.getmonthreport;

import com.lannonia.holders.TTReport;
import com.lannonia.holders.TTReportHeader;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.utils.TalroLorCommonParser;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a "rows" document with one "row" per day, whose attributes are named after the TTReport
 * fields; "userdata" fills the header. Values are kept as sent, quotes included.
 */
public class TTGetMonthReportParser extends TalroLorCommonParser {

	public TTGetMonthReportParser(String xml) {
		super(xml);
	}

	public TTReportResponse parseReport() {
		try {
			// The header and list are created first, so a document with no row or userdata still
			// returns an empty list and a blank header.
			TTReportResponse monthReport = new TTReportResponse();
			monthReport.header = new TTReportHeader();
			monthReport.reports = new ArrayList<TTReport>();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			// A root element other than rows throws here and so gives null.
			parser.require(XmlPullParser.START_TAG, "", "rows");

			// Every start tag the walk reaches is checked by name, while end tags and text are
			// passed over.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("row")) {
						monthReport.reports.add(parseReport(parser));
					} else if (name.equals("userdata")) {
						parseField(monthReport.header, parser);
					} else {
						skip(parser);
					}
				}
			}
			return monthReport;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public TTReport parseReport(XmlPullParser parser) {
		TTReport report = new TTReport();
		// Only attributes are read and the parser does not move, so the outer loop goes on from
		// this tag; an attribute that is missing leaves its field null.
		report.id = parser.getAttributeValue("", "id");
		report.startDate = parser.getAttributeValue("", "startDate");
		report.startTime = parser.getAttributeValue("", "startTime");
		report.endTime = parser.getAttributeValue("", "endTime");
		report.difference = parser.getAttributeValue("", "difference");
		report.totalDurationMovement = parser.getAttributeValue("", "totalDurationMovement");
		report.totalDurationRest = parser.getAttributeValue("", "totalDurationRest");
		report.travelledDistanceTotal = parser.getAttributeValue("", "travelledDistanceTotal");
		report.fuelConsumptionDay = parser.getAttributeValue("", "fuelConsumptionDay");
		report.averageConsumptionPer100Km = parser.getAttributeValue("", "averageConsumptionPer100Km");
		return report;
	}
}
