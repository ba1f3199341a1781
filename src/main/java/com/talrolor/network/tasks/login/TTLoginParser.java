package com.talrolor.network.tasks.login;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the login reply, e.g. <login><status session="true" device="true"/></login>.
 * device="false" means this device's UDID is not registered; any other reply but an accepted
 * session on a known device is a failure.
 */
public class TTLoginParser {
	String xml;

	public TTLoginParser(String xml) {
		this.xml = xml;
	}

	public int queryStatus() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "login");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("status")) {
					// Checked before session, so an unknown device reports CODE_ERROR even when
					// the session is accepted.
					if ("false".equals(parser.getAttributeValue("", "device"))) {
						return TTLoginSetup.CODE_ERROR;
					}
					if ("true".equals(parser.getAttributeValue("", "session"))
							&& "true".equals(parser.getAttributeValue("", "device"))) {
						return TTLoginSetup.CODE_SUCCESS;
					}
					// Only the first status element decides the outcome; any other mix of
					// attributes is a failure.
					return TTLoginSetup.CODE_FAILURE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a parse error or when no status element appears.
		return TTLoginSetup.CODE_FAILURE;
	}
}
