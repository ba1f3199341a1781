/*
 * Reads report header fields from an XmlPullParser into a TTReportHeader. parseField expects the
 * parser to sit on a field start tag whose name attribute selects the header member; it then moves
 * to the field's text and copies it. Names it does not know are still read past but ignored. skip
 * moves past a whole element, nested ones included.
 */
package com.lannonia.utils;

import com.lannonia.holders.TTReportHeader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TalroLorCommonParser {

    protected String xml;

    public TalroLorCommonParser(String xml) {
        this.xml = xml;
    }

    public void parseField(TTReportHeader header, XmlPullParser parser) throws XmlPullParserException, IOException {
        // A field without a name attribute gives null here, and the equals calls below then throw
        // NullPointerException.
        String name = parser.getAttributeValue("", "name");
        int event;
        while ((event = parser.next()) != XmlPullParser.TEXT && event != XmlPullParser.END_TAG) {
            // advance to the text content of the field; an empty field stops at its end tag and reads as null
        }
        // The parser is left on the text event or on the field's end tag, so the caller still has
        // to advance past the closing tag.
        if (name.equals("startWorkDay")) {
            header.startWorkDay = parser.getText();
        } else if (name.equals("startWorkTime")) {
            header.startWorkTime = parser.getText();
        } else if (name.equals("endWorkTime")) {
            header.endWorkTime = parser.getText();
        } else if (name.equals("endWorkDay")) {
            header.endWorkDay = parser.getText();
        } else if (name.equals("vehicleId")) {
            header.vehicleId = parser.getText();
        } else if (name.equals("vehicleAlias")) {
            header.vehicleAlias = parser.getText();
        } else if (name.equals("allTime")) {
            header.allTime = parser.getText();
        } else if (name.equals("movingTime")) {
            header.movingTime = parser.getText();
        } else if (name.equals("idleTime")) {
            header.idleTime = parser.getText();
        } else if (name.equals("distance")) {
            header.distance = parser.getText();
        } else if (name.equals("cityDistance")) {
            header.cityDistance = parser.getText();
        } else if (name.equals("nonCityDistance")) {
            header.nonCityDistance = parser.getText();
        } else if (name.equals("fuel")) {
            header.fuel = parser.getText();
        } else if (name.equals("fuel100")) {
            header.fuel100 = parser.getText();
        }
    }


    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth starts at 1 for the start tag already read; for <a><b/></a> it goes 1, then 2 at
        // <b>, 1 at </b> and 0 at </a>, and the loop ends with the parser on </a>.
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
