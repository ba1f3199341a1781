// Stand-in for the backend's RouteServlet and WebService.svc: saved routes, regions (PoiPolygons) and place pictures, kept in memory per user.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Library {
    private final Fleet fleet;
    private final Map<String, List<Map<String, Object>>> routes = new HashMap<>(), regions = new HashMap<>(), pictures = new HashMap<>();
    private int lastRouteId;

    Library(Fleet fleet) {
        this.fleet = fleet;
        for (Fleet.User u : fleet.data.users) {
            routes.put(u.username, new ArrayList<Map<String, Object>>());
            regions.put(u.username, u.regions == null ? new ArrayList<Map<String, Object>>() : u.regions);
            pictures.put(u.username, new ArrayList<Map<String, Object>>());
            if (u.routes != null) {
                for (Map<String, Object> r : u.routes) addRoute(u, r);
            }
        }
    }

    /** /GPS/RouteServlet: null when the type is unknown. */
    synchronized Object routeServlet(Fleet.User u, Map<String, List<String>> q) {
        String type = StandInServer.get(q, "type");
        List<Map<String, Object>> mine = routes.get(u.username);
        if (type.equals("load_routes_json")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> r : mine) list.add(Google.map("id", r.get("id"), "name", r.get("name"), "length", r.get("length")));
            return list;
        }
        if (type.equals("new_route")) {
            Map<String, Object> r = Google.map("name", StandInServer.get(q, "name"), "lats", StandInServer.get(q, "lats"), "lngs", StandInServer.get(q, "lngs"),
                    "length", Double.parseDouble(StandInServer.get(q, "length")) * 1000);
            return Google.map("result", true, "id", addRoute(u, r));
        }
        if (type.equals("load_route_coordinates")) {
            List<Object> points = new ArrayList<>();
            for (Map<String, Object> r : mine) {
                if (!r.get("id").equals(StandInServer.get(q, "route_id"))) continue;
                String[] lats = ((String) r.get("lats")).split(","), lngs = ((String) r.get("lngs")).split(",");
                for (int i = 0; i < lats.length; i++) {
                    double lat = Double.parseDouble(lats[i]), lng = Double.parseDouble(lngs[i]);
                    points.add(Google.map("lat", lat, "lng", lng, "altitude", fleet.elevation(lat, lng), "date", r.get("date")));
                }
            }
            return points;
        }
        return null;
    }

    /** /WebService.svc/web/<method>: null when the method is unknown. */
    synchronized Object webService(String method, Fleet.User u, Map<String, List<String>> q) {
        switch (method) {
            case "GetPoiPolygons":
                return Google.map("list", new ArrayList<>(regions.get(u.username)));
            case "SavePoiPolygon":
                regions.get(u.username).add(Google.map("name", StandInServer.get(q, "Name"), "description", "",
                        "lats", StandInServer.get(q, "Lats"), "lngs", StandInServer.get(q, "Lngs"),
                        "contourColor", StandInServer.get(q, "ContourColor"), "contourOpacity", Double.parseDouble(StandInServer.get(q, "ContourOpacity")),
                        "contourWeight", Double.parseDouble(StandInServer.get(q, "ContourWeight")),
                        "fillColor", StandInServer.get(q, "FillColor"), "fillOpacity", Double.parseDouble(StandInServer.get(q, "FillOpacity"))));
                return Google.map("result", true);
            case "AddPicture":
                String name = StandInServer.get(q, "ImageName");
                pictures.get(u.username).add(Google.map("id", StandInServer.get(q, "Id"), "imageName", name.startsWith("uploads/") ? name : "uploads/" + name,
                        "date", StandInServer.get(q, "Date"),
                        "lat", Double.parseDouble(StandInServer.get(q, "Lat")), "lng", Double.parseDouble(StandInServer.get(q, "Lng"))));
                return Google.map("result", true);
            case "GetPlacePictures":
                return Google.map("mapping", Google.map("images", new ArrayList<>(pictures.get(u.username))));
        }
        return null;
    }

    private String addRoute(Fleet.User u, Map<String, Object> r) {
        String id = "" + ++lastRouteId;
        r.put("id", id);
        r.put("date", System.currentTimeMillis());
        routes.get(u.username).add(r);
        return id;
    }
}
