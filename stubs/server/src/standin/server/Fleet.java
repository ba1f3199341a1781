// Stand-in for the fleet backend's /GPS/ servlets: the data file's vehicles and samples, and the XML the app parses.
package standin.server;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Fleet {
    static final String NO_SESSION = "<status session=\"false\"/>";
    static final double CITY_SPEED = 60, FUEL_JUMP = 20;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"), TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    static class Data { List<User> users; List<Vehicle> vehicles; List<Place> places; }
    static class User {
        String username, password;
        boolean anyDevice;
        List<String> devices, vehicles;
        List<Map<String, Object>> routes, regions;
    }
    static class Event { String event, name; boolean trigger; }
    static class Place { String name, placeId; double lat, lng, alt; }
    static class Vehicle {
        String id, alias, group, vbat, ip, bypass;
        double[] tanks, tempRange;
        double odometer;
        int signal, speedLimit, rpmLimit;
        List<Event> events;
        Map<String, Double> service;
        Map<String, List<List<Object>>> days;
        transient List<Sample> samples = new ArrayList<>();
    }
    static class Sample {
        long t;
        double lat, lng, alt, speed, rpm, f1, f2, t1, t2;

        Sample(LocalDate day, List<Object> a) {
            t = day.atTime(LocalTime.parse((String) a.get(0))).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            double[] n = new double[9];
            for (int i = 0; i < 9; i++) n[i] = ((Number) a.get(i + 1)).doubleValue();
            lat = n[0]; lng = n[1]; alt = n[2]; speed = n[3]; rpm = n[4]; f1 = n[5]; f2 = n[6]; t1 = n[7]; t2 = n[8];
        }
        double fuel() { return f1 + f2; }
    }

    /** One day's move and stop segments and totals. */
    static class Day {
        static class Seg { boolean move; Sample a, b; }
        final List<Seg> segs = new ArrayList<>();
        final Sample first, last;
        double km, cityKm, fuel;
        long moving, rest;

        Day(List<Sample> s, long minStop) {
            first = s.get(0);
            last = s.get(s.size() - 1);
            for (int k = 1; k < s.size(); k++) {
                Sample a = s.get(k - 1), b = s.get(k);
                double d = km(a.lat, a.lng, b.lat, b.lng);
                km += d;
                if ((a.speed + b.speed) / 2 <= CITY_SPEED) cityKm += d;
                fuel += Math.max(0, a.fuel() - b.fuel());
                // standing still from one sample to the next is a stop; anything else is moving
                boolean move = a.speed > 0 || b.speed > 0;
                Seg top = segs.isEmpty() ? null : segs.get(segs.size() - 1);
                if (top != null && top.move == move) {
                    top.b = b;
                } else {
                    Seg g = new Seg();
                    g.move = move;
                    g.a = a;
                    g.b = b;
                    segs.add(g);
                }
            }
            // a stop between two moves that is shorter than the filter time counts as moving
            for (int i = segs.size() - 2; i > 0; i--) {
                if (!segs.get(i).move && segs.get(i).b.t - segs.get(i).a.t < minStop) {
                    segs.get(i - 1).b = segs.get(i + 1).b;
                    segs.remove(i + 1);
                    segs.remove(i);
                }
            }
            for (Seg g : segs) {
                if (g.move) moving += g.b.t - g.a.t;
                else rest += g.b.t - g.a.t;
            }
        }
    }

    final Data data;

    Fleet(Path file) throws Exception {
        data = new Gson().fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Data.class);
        LocalDate today = LocalDate.now();
        for (Vehicle v : data.vehicles) {
            for (Map.Entry<String, List<List<Object>>> d : v.days.entrySet()) {
                for (List<Object> a : d.getValue()) v.samples.add(new Sample(today.plusDays(Integer.parseInt(d.getKey())), a));
            }
            Collections.sort(v.samples, (x, y) -> Long.compare(x.t, y.t));
        }
    }

    User user(String username) {
        for (User u : data.users) if (u.username.equals(username)) return u;
        return null;
    }

    Vehicle vehicle(User u, String id) {
        if (!u.vehicles.contains(id)) return null;
        for (Vehicle v : data.vehicles) if (v.id.equals(id)) return v;
        return null;
    }

    String answer(String servlet, User u, Map<String, List<String>> q) {
        if (servlet.equals("MobileConfigDataServlet"))
            return u == null ? "<configuration>" + NO_SESSION + "</configuration>" : config(u);
        if (servlet.equals("OnlineServlet"))
            return u == null ? "<online>" + NO_SESSION + "</online>" : online(u, q.get("vehicleId"));
        if (u == null) return NO_SESSION;
        Vehicle v = vehicle(u, StandInServer.get(q, "vehicleId"));
        switch (servlet) {
            case "RouteReportsServlet":
                return "monthRoadList".equals(StandInServer.get(q, "type")) ? month(v, q) : day(v, q);
            case "TraceServlet":
                return trace(v, q);
            case "GraphicsReportServlet":
                return graphics(v, q);
        }
        return null;
    }

    private String config(User u) {
        StringBuilder x = new StringBuilder("<configuration><status session=\"true\"/><vehicles>");
        for (String id : u.vehicles) {
            Vehicle v = vehicle(u, id);
            x.append("<vehicle");
            attr(x, "id", v.id).attr(x, "alias", v.alias).attr(x, "group", v.group);
            x.append("/>");
        }
        return x.append("</vehicles></configuration>").toString();
    }

    private String online(User u, List<String> ids) {
        StringBuilder x = new StringBuilder("<online><status session=\"true\"/>");
        if (ids != null) {
            for (String id : ids) {
                Vehicle v = vehicle(u, id);
                if (v != null) marker(x, v);
            }
        }
        return x.append("</online>").toString();
    }

    /** The vehicle's latest sample, with the state, odometer, fuel, events and service dates derived from its samples. */
    private void marker(StringBuilder x, Vehicle v) {
        List<Sample> s = v.samples;
        int i = s.size() - 1;
        Sample last = s.get(i), prev = s.get(Math.max(0, i - 1));
        while (i > 0 && (s.get(i - 1).speed > 0) == (last.speed > 0)) i--;
        Sample since = s.get(i);
        double odo = v.odometer, used = 0;
        Sample hourStart = null;
        for (int k = 0; k < s.size(); k++) {
            if (k > 0) odo += km(s.get(k - 1).lat, s.get(k - 1).lng, s.get(k).lat, s.get(k).lng);
            if (s.get(k).t < last.t - 3600000L) continue;
            if (hourStart == null) hourStart = s.get(k);
            else used += Math.max(0, s.get(k - 1).fuel() - s.get(k).fuel());
        }
        double hours = (last.t - hourStart.t) / 3600000.0;
        double tank1 = tank(v, 0), tank2 = tank(v, 1);
        boolean tempAlarm = v.tempRange != null && (last.t1 < v.tempRange[0] || last.t1 > v.tempRange[1]);
        x.append("<marker");
        attr(x, "vehicleId", v.id).attr(x, "lat", "" + last.lat).attr(x, "lng", "" + last.lng)
                .attr(x, "date", day(last.t)).attr(x, "time", time(last.t))
                .attr(x, "parking", hm(last.t - since.t)).attr(x, "parkingDate", day(since.t)).attr(x, "parkingTime", time(since.t))
                .attr(x, "totalDistance", num(odo)).attr(x, "timeDelay", "" + v.signal).attr(x, "revolution", "" + Math.round(last.rpm))
                .attr(x, "speed", "" + Math.round(last.speed)).attr(x, "temperature", "" + last.t1).attr(x, "temperature2", "" + last.t2)
                .attr(x, "fuelPerHour", num(hours > 0 && last.rpm > 0 ? used / hours : 0))
                .attr(x, "rezervoar", num(tank1)).attr(x, "rezervoar2", num(tank2))
                .attr(x, "fuelLevelLitres", num(last.f1)).attr(x, "fuelLevelLitres2", num(last.f2))
                .attr(x, "fuelLevelProcent", num(tank1 > 0 ? last.f1 * 100 / tank1 : 0)).attr(x, "fuelLevelProcent2", num(tank2 > 0 ? last.f2 * 100 / tank2 : 0))
                .attr(x, "ip", v.ip).attr(x, "reset", "0").attr(x, "engine", last.rpm > 0 ? "on" : "off").attr(x, "vbat", v.vbat)
                .attr(x, "fuelSupport", "" + (tank1 > 0)).attr(x, "sondaSupport", "" + (tank1 > 0)).attr(x, "sondaSupport2", "" + (tank2 > 0));
        for (int e = 0; e < 3; e++) {
            Event ev = e < v.events.size() ? v.events.get(e) : null;
            attr(x, "event" + (e + 1), ev == null ? "none" : ev.event).attr(x, "event" + (e + 1) + "Name", ev == null ? "" : ev.name)
                    .attr(x, "event" + (e + 1) + "Trigger", "" + (ev != null && ev.trigger));
        }
        attr(x, "eventSpeedTrigger", "" + (last.speed > v.speedLimit)).attr(x, "eventRevolutionsTrigger", "" + (last.rpm > v.rpmLimit))
                .attr(x, "eventTemperatureTrigger", "" + tempAlarm)
                .attr(x, "eventTankDrainTrigger", "" + (last.speed == 0 && prev.fuel() - last.fuel() > FUEL_JUMP))
                .attr(x, "eventTankRefuelTrigger", "" + (last.fuel() - prev.fuel() > FUEL_JUMP))
                .attr(x, "oilChangeDate", serviceDate(v, "oilChangeDate")).attr(x, "oilKmLeft", kmLeft(v, "oilChangeKm", odo))
                .attr(x, "tiresChangeDates", serviceDate(v, "tiresChangeDate")).attr(x, "tiresKmLeft", kmLeft(v, "tiresKm", odo));
        for (String k : new String[]{"grajdanska", "avtokasko", "vinetka", "gtp", "tachometer"}) {
            Double left = v.service.get(k + "Date");
            attr(x, k + "Date", serviceDate(v, k + "Date")).attr(x, k + "DaysLeft", left == null ? "none" : "" + left.intValue());
        }
        attr(x, "bypass", v.bypass);
        x.append("/>");
    }

    private String day(Vehicle v, Map<String, List<String>> q) {
        StringBuilder x = new StringBuilder("<rows>");
        List<Sample> s = samples(v, LocalDate.parse(StandInServer.get(q, "startDate")));
        if (!s.isEmpty()) {
            String[] filter = StandInServer.get(q, "filterTime").split(":");
            Day d = new Day(s, ((Long.parseLong(filter[0]) * 60 + Long.parseLong(filter[1])) * 60 + Long.parseLong(filter[2])) * 1000);
            userdata(x, "vehicleId", v.id);
            userdata(x, "vehicleAlias", v.alias);
            userdata(x, "startWorkDay", day(d.first.t));
            userdata(x, "startWorkTime", time(d.first.t));
            userdata(x, "endWorkDay", day(d.last.t));
            userdata(x, "endWorkTime", time(d.last.t));
            userdata(x, "allTime", hms(d.last.t - d.first.t));
            userdata(x, "movingTime", hms(d.moving));
            userdata(x, "idleTime", hms(d.rest));
            userdata(x, "distance", num(d.km));
            userdata(x, "cityDistance", num(d.cityKm));
            userdata(x, "nonCityDistance", num(d.km - d.cityKm));
            userdata(x, "fuel", num(d.fuel));
            userdata(x, "fuel100", num(d.km > 0 ? d.fuel * 100 / d.km : 0));
            int id = 1;
            for (Day.Seg g : d.segs) {
                x.append("<row");
                attr(x, "id", "" + id++).attr(x, "movingStatus", g.move ? "move" : "stop")
                        .attr(x, "startDate", day(g.a.t)).attr(x, "startTime", time(g.a.t))
                        .attr(x, "endDate", day(g.b.t)).attr(x, "endTime", time(g.b.t))
                        .attr(x, "difference", hm(g.b.t - g.a.t)).attr(x, "lat", "" + g.a.lat).attr(x, "lng", "" + g.a.lng);
                x.append("><cell>").append(time(g.a.t)).append("</cell><cell>").append(time(g.b.t)).append("</cell></row>");
            }
        }
        return x.append("</rows>").toString();
    }

    private String month(Vehicle v, Map<String, List<String>> q) {
        StringBuilder x = new StringBuilder("<rows>");
        if (v != null) {
            userdata(x, "vehicleId", v.id);
            userdata(x, "vehicleAlias", v.alias);
            LocalDate start = LocalDate.parse(StandInServer.get(q, "startDate"));
            String endDate = StandInServer.get(q, "endDate");
            LocalDate end = endDate == null || endDate.isEmpty() ? start.withDayOfMonth(start.lengthOfMonth()) : LocalDate.parse(endDate);
            int id = 1;
            for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
                List<Sample> s = samples(v, date);
                if (s.isEmpty()) continue;
                Day d = new Day(s, 0);
                x.append("<row");
                attr(x, "id", "" + id++).attr(x, "startDate", day(d.first.t)).attr(x, "startTime", time(d.first.t)).attr(x, "endTime", time(d.last.t))
                        .attr(x, "difference", hm(d.last.t - d.first.t)).attr(x, "totalDurationMovement", hms(d.moving))
                        .attr(x, "totalDurationRest", hms(d.rest)).attr(x, "travelledDistanceTotal", num(d.km))
                        .attr(x, "fuelConsumptionDay", num(d.fuel)).attr(x, "averageConsumptionPer100Km", num(d.km > 0 ? d.fuel * 100 / d.km : 0));
                x.append("/>");
            }
        }
        return x.append("</rows>").toString();
    }

    private String trace(Vehicle v, Map<String, List<String>> q) {
        LocalDate date = LocalDate.parse(StandInServer.get(q, "startDate"));
        StringBuilder x = new StringBuilder("<route><points>");
        for (Sample s : window(v, at(date, StandInServer.get(q, "startHour")), at(date, StandInServer.get(q, "endHour")))) {
            x.append("<point");
            attr(x, "lat", "" + s.lat).attr(x, "lng", "" + s.lng).attr(x, "time", time(s.t));
            x.append("/>");
        }
        return x.append("</points></route>").toString();
    }

    /** Fuel of each tank in percent of its size (-1 for a missing tank), and in litres. */
    private String graphics(Vehicle v, Map<String, List<String>> q) {
        StringBuilder x = new StringBuilder("<response>");
        if (v != null) {
            double tank1 = tank(v, 0), tank2 = tank(v, 1);
            x.append("<tanks_litres");
            attr(x, "tank_1", num(tank1)).attr(x, "tank_2", num(tank2));
            x.append("/>");
            long from = at(LocalDate.parse(StandInServer.get(q, "startDate")), StandInServer.get(q, "startHour"));
            long to = at(LocalDate.parse(StandInServer.get(q, "endDate")), StandInServer.get(q, "endHour"));
            for (Sample s : window(v, from, to)) {
                x.append("<data");
                attr(x, "fuel", num(tank1 > 0 ? s.f1 * 100 / tank1 : -1)).attr(x, "fuel2", num(tank2 > 0 ? s.f2 * 100 / tank2 : -1))
                        .attr(x, "rawFuel", num(s.f1)).attr(x, "rawFuel2", num(s.f2)).attr(x, "speed", num(s.speed))
                        .attr(x, "engine", s.rpm > 0 ? "1" : "0").attr(x, "time", "" + s.t).attr(x, "lat", "" + s.lat).attr(x, "lng", "" + s.lng);
                x.append("/>");
            }
        }
        return x.append("</response>").toString();
    }

    /** Elevation of the sample or place nearest to the point. */
    double elevation(double lat, double lng) {
        double best = 0, bestKm = Double.MAX_VALUE;
        for (Place p : data.places) {
            double d = km(lat, lng, p.lat, p.lng);
            if (d < bestKm) { bestKm = d; best = p.alt; }
        }
        for (Vehicle v : data.vehicles) {
            for (Sample s : v.samples) {
                double d = km(lat, lng, s.lat, s.lng);
                if (d < bestKm) { bestKm = d; best = s.alt; }
            }
        }
        return best;
    }

    private List<Sample> samples(Vehicle v, LocalDate date) {
        return window(v, at(date, "00:00:00"), at(date, "23:59:59"));
    }

    private List<Sample> window(Vehicle v, long from, long to) {
        List<Sample> r = new ArrayList<>();
        if (v != null) for (Sample s : v.samples) if (s.t >= from && s.t <= to) r.add(s);
        return r;
    }

    private static double tank(Vehicle v, int i) {
        return i < v.tanks.length ? v.tanks[i] : 0;
    }

    private static String serviceDate(Vehicle v, String key) {
        Double days = v.service.get(key);
        return days == null ? "none" : LocalDate.now().plusDays(days.longValue()).format(DAY);
    }

    private static String kmLeft(Vehicle v, String key, double odo) {
        Double due = v.service.get(key);
        return due == null ? "none" : "" + Math.round(due - odo);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static long at(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static LocalDateTime local(long t) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault());
    }

    private static String day(long t) { return local(t).format(DAY); }

    private static String time(long t) { return local(t).format(TIME); }

    private static String hm(long ms) {
        long m = ms / 60000;
        return String.format(Locale.US, "%d:%02d", m / 60, m % 60);
    }

    private static String hms(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String num(double d) {
        return String.format(Locale.US, "%.1f", d);
    }

    private static void userdata(StringBuilder x, String name, String value) {
        x.append("<userdata name=\"").append(name).append("\">").append(esc(value)).append("</userdata>");
    }

    private Fleet attr(StringBuilder x, String name, String value) {
        x.append(' ').append(name).append("=\"").append(esc(value)).append('"');
        return this;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
