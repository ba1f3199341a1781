/*
 * Feeds literal XML and JSON replies straight to each parser, with no network, and checks what
 * comes back. It covers null for a bad session, a missing element or an unreadable value, how the
 * details parser updates and trims a vehicle list in place, how report fields and cells are read,
 * which route points are kept, the three login codes, and the address and directions results. The
 * helpers build vehicles and marker elements so each test spells out only the values it varies.
 */
package com.talrolor.network.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.holders.DirectionsResponse;
import com.lannonia.holders.TTReport;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.holders.TTVehicle;
import com.talrolor.network.tasks.getadress.GetAdressParser;
import com.talrolor.network.tasks.getdata.TTGetDataParser;
import com.talrolor.network.tasks.getdayreport.TTGetDayReportParser;
import com.talrolor.network.tasks.getdetailed.TTGetDetailsParser;
import com.talrolor.network.tasks.getdetailedroute.TTGetRouteParser;
import com.talrolor.network.tasks.getdirections.GetDirectionsParser;
import com.talrolor.network.tasks.getmonthreport.TTGetMonthReportParser;
import com.talrolor.network.tasks.login.TTLoginParser;
import com.talrolor.network.tasks.login.TTLoginSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The parsers' rules and error paths, on literal replies. */
@RunWith(RobolectricTestRunner.class)
public class NetworkParsersTest {

    /**
     * A status element with session="false"; the fleet and details tests put it into replies that
     * are otherwise well formed, so the null they expect is tied to the session flag.
     */
    private static final String NO_SESSION = "<status session=\"false\"/>";

    /**
     * Gives every vehicle group "g"; with no points the list is null rather than empty, which is
     * how these tests model a vehicle with no known position. Points go into a new ArrayList
     * because Arrays.asList alone is fixed-size and the parser adds to it.
     */
    private static TTVehicle vehicle(String id, LatLng... points) {
        TTVehicle v = new TTVehicle();
        v.id = id;
        v.group = "g";
        v.points = points.length == 0 ? null : new ArrayList<>(Arrays.asList(points));
        return v;
    }

    /**
     * Only the id and the latitude vary; longitude is always 23.5, so marker("1", "42.2") stands
     * for LatLng(42.2, 23.5). The latitude is a string so a test can pass a non-number such as
     * "x".
     */
    private static String marker(String id, String lat) {
        return "<marker vehicleId=\"" + id + "\" lat=\"" + lat + "\" lng=\"23.5\" timeDelay=\"1\" revolution=\"0\" temperature=\"0\""
                + " temperature2=\"0\" fuelPerHour=\"0\" fuelSupport=\"true\" sondaSupport=\"true\" sondaSupport2=\"false\"/>";
    }

    @Test
    public void fleetParsersRejectBadSessionAndMissingVehicles() {
        // The first reply fails on the session flag; the second has a valid session but no
        // vehicles element, and still yields null.
        assertNull(new TTGetDataParser("<configuration>" + NO_SESSION + "<vehicles/></configuration>").parseVehicles());
        assertNull(new TTGetDataParser("<configuration><status session=\"true\"/></configuration>").parseVehicles());
        ArrayList<TTVehicle> list = new ArrayList<>(Arrays.asList(vehicle("1")));
        // Vehicle 1 is in the list and its marker is well formed, so only the false session can
        // make this null.
        assertNull(new TTGetDetailsParser("<online>" + NO_SESSION + marker("1", "42.1") + "</online>").parseVehicles(list));
        // one unreadable marker fails the whole reply
        assertNull(new TTGetDetailsParser("<online><status session=\"true\"/>" + marker("1", "x") + "</online>").parseVehicles(list));
    }

    @Test
    public void detailsPrependMovesAndDropVehiclesWithoutPosition() {
        // a starts with one known position; b and c have none.
        TTVehicle a = vehicle("1", new LatLng(42.0, 23.5)), b = vehicle("2"), c = vehicle("3");
        ArrayList<TTVehicle> list = new ArrayList<>(Arrays.asList(a, b, c));
        // Markers 1 and 2 give new positions for a and b; marker 9 names a vehicle not in the
        // list, and c (id 3) gets no marker at all.
        String xml = "<online><status session=\"true\"/>" + marker("1", "42.2") + marker("2", "42.3") + marker("9", "42.4") + "</online>";
        // the second reply has whitespace between its markers
        for (String reply : new String[] {xml, xml.replace("/><marker", "/>\n  <marker")}) {
            // The parser updates the list in place and returns that same object. The second pass
            // repeats the same positions, so its results must match the first for the whitespace
            // between markers to be shown harmless.
            assertSame(list, new TTGetDetailsParser(reply).parseVehicles(list));
        }
        // c, with no position and no marker, is dropped; the unknown id 9 adds nothing.
        assertEquals(Arrays.asList(a, b), list);
        // The new position goes in front of the old one, and the second pass, giving the same 42.2
        // again, added nothing more.
        assertEquals(Arrays.asList(new LatLng(42.2, 23.5), new LatLng(42.0, 23.5)), a.points);
        // b had a null list and now has a list holding its one reported position.
        assertEquals(Arrays.asList(new LatLng(42.3, 23.5)), b.points);
    }

    @Test
    public void reportParsersEmptyRowsAndFields() {
        // Both an open/close pair and a self-closed rows element give an empty list, not null.
        assertEquals(0, new TTGetDayReportParser("<rows></rows>").parseReport().reports.size());
        assertEquals(0, new TTGetMonthReportParser("<rows/>").parseReport().reports.size());

        TTReportResponse day = new TTGetDayReportParser("<rows><userdata name=\"cityDistance\">12.5</userdata>"
                + "<row id=\"1\" movingStatus=\"stop\" lat=\"none\" startTime=\"06:00:00\"><cell>06:00:00</cell><cell>07:00:00</cell></row></rows>").parseReport();
        assertEquals("12.5", day.header.cityDistance);
        // lat="none" is not a number, yet the row is kept and its point becomes (0, 0).
        assertEquals(new LatLng(0, 0), day.reports.get(0).point);
        assertEquals(Arrays.asList("06:00:00", "07:00:00"), day.reports.get(0).cells);
        // an empty field or cell stays empty, and the next one keeps its own text
        TTReportResponse empty = new TTGetDayReportParser("<rows><userdata name=\"cityDistance\"/><userdata name=\"fuel\">97</userdata>"
                + "<row id=\"1\" movingStatus=\"move\"><cell></cell><cell>07:00:00</cell></row></rows>").parseReport();
        // A self-closed userdata leaves its header field null, while an empty cell becomes "", so
        // the two cases differ.
        assertNull(empty.header.cityDistance);
        assertEquals("97", empty.header.fuel);
        assertEquals(Arrays.asList("", "07:00:00"), empty.reports.get(0).cells);

        // Month rows carry their values as attributes rather than cells; the &quot; entities come
        // through as literal quotes in startDate.
        TTReportResponse month = new TTGetMonthReportParser("<rows><userdata name=\"vehicleAlias\">CA1234AB</userdata>"
                + "<row id=\"1\" startDate=\"&quot;2024-05-01&quot;\" startTime=\"06:58:12\" endTime=\"18:03:40\" difference=\"11:05\""
                + " totalDurationMovement=\"07:12:00\" totalDurationRest=\"03:53:28\" travelledDistanceTotal=\"412.7\""
                + " fuelConsumptionDay=\"121.3\" averageConsumptionPer100Km=\"29.4\"/><row id=\"2\"/></rows>").parseReport();
        assertEquals("CA1234AB", month.header.vehicleAlias);
        // The second row has only an id and is still counted.
        assertEquals(2, month.reports.size());
        TTReport r = month.reports.get(0);
        assertEquals(Arrays.asList("\"2024-05-01\"", "06:58:12", "18:03:40", "11:05", "07:12:00", "03:53:28", "412.7", "121.3", "29.4"),
                Arrays.asList(r.startDate, r.startTime, r.endTime, r.difference, r.totalDurationMovement, r.totalDurationRest,
                        r.travelledDistanceTotal, r.fuelConsumptionDay, r.averageConsumptionPer100Km));
    }

    @Test
    public void traceSkipsABadPoint() {
        // The first point has a non-numeric latitude and the third has none; only the middle one
        // survives, so a bad point is skipped here instead of failing the reply as a bad marker
        // does in the details parser.
        ArrayList<LatLng> points = new TTGetRouteParser("<route><points><point lat=\"x\" lng=\"23\"/><point lat=\"42.1\" lng=\"23.2\"/>"
                + "<point lng=\"23\"/></points></route>").parseReport();
        assertEquals(Arrays.asList(new LatLng(42.1, 23.2)), points);
        // A reply with no route and points gives null rather than an empty list.
        assertNull(new TTGetRouteParser("<rows/>").parseReport());
    }

    @Test
    public void loginOutcomes() {
        // Session true means success; session false with device true means failure; both false
        // means error; text that is not XML counts as failure, not error.
        assertEquals(TTLoginSetup.CODE_SUCCESS, new TTLoginParser("<login><status session=\"true\" device=\"true\"/></login>").queryStatus());
        assertEquals(TTLoginSetup.CODE_FAILURE, new TTLoginParser("<login><status session=\"false\" device=\"true\"/></login>").queryStatus());
        assertEquals(TTLoginSetup.CODE_ERROR, new TTLoginParser("<login><status session=\"false\" device=\"false\"/></login>").queryStatus());
        assertEquals(TTLoginSetup.CODE_FAILURE, new TTLoginParser("not xml").queryStatus());
    }

    @Test
    public void googleParsersFailures() {
        // On status OK the first result's formatted_address is returned; a non-OK status or a
        // reply that is not JSON gives null.
        assertEquals("Pernik", new GetAdressParser("{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Pernik\"}]}").parseAdress());
        assertNull(new GetAdressParser("{\"status\":\"ZERO_RESULTS\",\"results\":[]}").parseAdress());
        assertNull(new GetAdressParser("<html>").parseAdress());
        assertNull(new GetDirectionsParser("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}").parseDirections());
        // Google's documented example line
        DirectionsResponse d = new GetDirectionsParser("{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"},"
                + "\"legs\":[{\"distance\":{\"text\":\"12 km\"}}]}]}").parseDirections();
        // The first leg's distance text is returned unchanged, and the overview polyline is
        // expected as exactly these three points.
        assertEquals("12 km", d.distance);
        assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)), d.points);
    }
}
