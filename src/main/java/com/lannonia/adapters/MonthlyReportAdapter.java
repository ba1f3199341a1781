/*
 * Renders a monthly report as a table inside a list: position 0 is a row of column titles, the
 * last position is a totals row computed from every row between them, and each other position
 * shows one report's own fields. generateView inflates the row layout only when no recycled view
 * is given, and caches the nine text cells in a VehicleHolder stored as the view's tag. Private
 * helpers turn the raw report strings into display text: trimming times to hh:mm, rounding numbers
 * to one decimal and removing quotes. Further helpers convert durations to minutes and compute
 * fuel per hour, and the totals row uses both.
 */
package com.lannonia.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannonia.holders.TTReport;
import com.lannonia.talrolor.R;

import java.util.ArrayList;

/**
 * The kind of row is chosen by position alone, so the backing list needs an item at index 0 and at
 * the last index even though their report fields are not shown.
 */
public class MonthlyReportAdapter extends ArrayAdapter<TTReport> {

    /**
     * One holder per inflated row; each field is looked up once and then reused every time the
     * view is recycled.
     */
    public static class VehicleHolder {
        public View container;
        public TextView c1;
        public TextView c2;
        public TextView c3;
        public TextView c4;
        public TextView c5;
        public TextView c6;
        public TextView c7;
        public TextView c8;
        public TextView c9;
    }

    private Context  context;
    private int      resourceID;
    /**
     * generateView reads rows through this field, while the totals loop reads them through
     * getItem.
     */
    private ArrayList<TTReport> objects;

    public MonthlyReportAdapter(Context context, int resource, ArrayList<TTReport> objects) {
        super(context, resource, objects);

        this.context = context;
        this.objects = objects;
        this.resourceID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return generateView(position, convertView, parent);
    }

    public View generateView(int position, View convertView, ViewGroup parent) {
        // Read before the kind of row is known, so it runs for the header and totals positions
        // too; the index must be below the list size.
        TTReport report = objects.get(position);
        VehicleHolder h = null;

        // A recycled view must have been built by this method, because its tag is cast to
        // VehicleHolder.
        if (convertView == null) {
            // The context must be an Activity, otherwise the cast throws ClassCastException.
            LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
            convertView = mInflater.inflate(resourceID, parent, false);

            h = new VehicleHolder();
            h.container = convertView;
            h.c1 = (TextView) convertView.findViewById(R.id.c1);
            h.c2 = (TextView) convertView.findViewById(R.id.c2);
            h.c3 = (TextView) convertView.findViewById(R.id.c3);
            h.c4 = (TextView) convertView.findViewById(R.id.c4);
            h.c5 = (TextView) convertView.findViewById(R.id.c5);
            h.c6 = (TextView) convertView.findViewById(R.id.c6);
            h.c7 = (TextView) convertView.findViewById(R.id.c7);
            h.c8 = (TextView) convertView.findViewById(R.id.c8);
            h.c9 = (TextView) convertView.findViewById(R.id.c9);

            convertView.setTag(h);
        } else {
            h = (VehicleHolder) convertView.getTag();
        }

        // These defaults apply to the header and middle rows; only the totals branch replaces
        // them.
        int stroke = R.drawable.border_right;
        int textColor = Color.WHITE;

        // Tested before position 0, so a list with a single item shows that item as the totals
        // row.
        if (position == getCount() - 1) {

            // --------------------------------
            // Last row: display report total
            // --------------------------------
            double fuelAverageTotal = 0f;
            double movement = 0f;
            double distanceTotal = 0f;
            double fuelPerHourTotal = 0f;
            double restTotal = 0f;
            double fuelDayTotal = 0f;

            // Sum up the day rows, skipping the header and the total row
            for (int i=0; i<getCount(); i++) {
                TTReport rep = getItem(i);
                if (i == 0 || i == getCount() - 1)
                    continue;

                // Each figure is parsed in its own try, so a bad field drops only that addend.
                // formatDistance rounds first, so the sum uses the values as shown, e.g. "12.34"
                // adds 12.3. It formats in the default locale, which may write "12,3", and
                // parseDouble needs "12.3".
                try {
                    String distance = formatDistance(rep.travelledDistanceTotal);
                    if (distance != null && !distance.isEmpty()) {
                        distance = distance.replace(',', '.');
                        distanceTotal += Double.parseDouble(distance);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String _consumption = formatDistance(rep.fuelConsumptionDay);
                    if (_consumption != null && !_consumption.isEmpty()) {
                        _consumption = _consumption.replace(',', '.');
                        fuelDayTotal += Double.parseDouble(_consumption);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String _consumption = formatDistance(rep.fuelConsumptionDay);
                    if (_consumption != null && !_consumption.isEmpty()) {
                        _consumption = _consumption.replace(',', '.');
                        fuelAverageTotal += Double.parseDouble(_consumption);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // minutesMovement catches its own errors and returns 0 for a duration it
                    // cannot read, so such a row adds nothing.
                    long dMovement = minutesMovement(rep, true);
                    movement += dMovement;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    long restMovement = minutesMovement(rep, false);
                    restTotal += restMovement;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A row whose per-hour figure cannot be computed adds 0 here but is still counted
                // in the divisor below.
                fuelPerHourTotal += getAverageFuelConsumptionPerHour(rep);
            }

            // Total fuel over total distance, scaled to 100 km; for example 30.0 fuel over 400.0
            // distance gives 7.5. A distance total of zero gives 0.
            double fTotalPer100Km = distanceTotal == 0 ? 0 : (fuelAverageTotal / distanceTotal) * 100;
            // Mean of the per-row hourly figures over the day rows only, excluding header and
            // total; with no day rows it is 0.
            double fAverageTotal = getCount() > 2 ? fuelPerHourTotal/(getCount() - 2) : 0;

            h.container.setBackgroundColor(Color.WHITE);
            h.c1.setText(context.getResources().getString(R.string.total));
            h.c2.setText("");
            h.c3.setText("");
            // Minutes become h:mm, e.g. 135 gives "2:15"; hours do not wrap, so 1500 gives
            // "25:00".
            h.c4.setText(String.format("%d:%02d", (int) movement/60, (int) movement%60));
            h.c5.setText(String.format("%d:%02d", (int) restTotal/60, (int) restTotal%60));
            h.c6.setText(String.format("%.1f", distanceTotal));
            h.c7.setText(String.format("%.1f", fuelDayTotal));
            h.c8.setText(String.format("%.1f", fTotalPer100Km));
            h.c9.setText(String.format("%.1f", fAverageTotal));

            // The totals row gets grey text on a white background and its own border drawable.
            textColor = Color.parseColor("#555555");
            stroke = R.drawable.border_right_summary;

        } else {

            if (position > 0) {

                // ----------------------------
                // Middle rows: one line per report
                // ----------------------------

                double fAverage = getAverageFuelConsumptionPerHour(report);

                h.container.setBackgroundColor(Color.parseColor("#555555"));
                // Only the date and the two times have quotes removed; all four times are cut to
                // their first five characters.
                h.c1.setText(sanitizeString(report.startDate));
                h.c2.setText(removeSecondsFromTime(sanitizeString(report.startTime)));
                h.c3.setText(removeSecondsFromTime(sanitizeString(report.endTime)));
                h.c4.setText(removeSecondsFromTime(report.totalDurationMovement));
                h.c5.setText(removeSecondsFromTime(report.totalDurationRest));
                h.c6.setText(formatDistance(report.travelledDistanceTotal));
                h.c7.setText(formatDistance(report.fuelConsumptionDay));
                h.c8.setText(formatDistance(report.averageConsumptionPer100Km));
                // Computed from the report's difference and day fuel, not read from a stored
                // field.
                h.c9.setText(String.format("%.1f", fAverage));

            } else {

                // ---------------------------
                // First row: all column names
                // ---------------------------
                h.container.setBackgroundColor(Color.BLACK);
                // The int overload of setText looks up a string resource.
                h.c1.setText(R.string.report_date);
                h.c2.setText(R.string.report_time_start);
                h.c3.setText(R.string.report_time_end);
                h.c4.setText(R.string.report_dur_movement);
                h.c5.setText(R.string.report_duration_rest);
                h.c6.setText(R.string.report_distance_total);
                h.c7.setText(R.string.report_fuel_consumption);
                h.c8.setText(R.string.report_fuel_100);
                h.c9.setText(R.string.report_fuel_hr);
            }
        }

        // Set on every call because a recycled view keeps the colours and borders of the row it
        // last showed.
        h.c1.setTextColor(textColor);
        h.c2.setTextColor(textColor);
        h.c3.setTextColor(textColor);
        h.c4.setTextColor(textColor);
        h.c5.setTextColor(textColor);
        h.c6.setTextColor(textColor);
        h.c7.setTextColor(textColor);
        h.c8.setTextColor(textColor);
        h.c9.setTextColor(textColor);

        h.c1.setBackgroundResource(stroke);
        h.c2.setBackgroundResource(stroke);
        h.c3.setBackgroundResource(stroke);
        h.c4.setBackgroundResource(stroke);
        h.c5.setBackgroundResource(stroke);
        h.c6.setBackgroundResource(stroke);
        h.c7.setBackgroundResource(stroke);
        h.c8.setBackgroundResource(stroke);
        h.c9.setBackgroundResource(stroke);

        if (stroke == 0) {
            h.c1.setBackgroundColor(Color.WHITE);
            h.c2.setBackgroundColor(Color.WHITE);
            h.c3.setBackgroundColor(Color.WHITE);
            h.c4.setBackgroundColor(Color.WHITE);
            h.c5.setBackgroundColor(Color.WHITE);
            h.c6.setBackgroundColor(Color.WHITE);
            h.c7.setBackgroundColor(Color.WHITE);
            h.c8.setBackgroundColor(Color.WHITE);
            h.c9.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    /**
     * Converts the movement duration (mvt true) or the rest duration (mvt false) to minutes. The
     * text is cut to hh:mm and split on colons, and leading zeros are stripped so that "08" parses
     * as 8 and "00" becomes empty, which counts as 0. For example, "02:45:10" becomes "02:45",
     * which gives 165. A null duration becomes "" and gives 0, and a parse failure is printed and
     * also gives 0.
     */
    private long minutesMovement(TTReport rep, boolean mvt) {
        try {
            String duration = mvt ? rep.totalDurationMovement : rep.totalDurationRest;
            duration = removeSecondsFromTime(duration);

            String[] times = duration.split(":");
            int hours   = -1;
            int minutes = 0;

            for (String time : times) {
                while (time.startsWith("0")) {
                    time = time.substring(1);
                }

                // The first part is hours, and any later part overwrites minutes; a value with no
                // colon is whole hours, so "3" gives 180.
                if (hours == -1) {
                    hours = time.isEmpty() ? 0 : Integer.parseInt(time);
                } else {
                    minutes = time.isEmpty() ? 0 : Integer.parseInt(time);
                }
            }

            return hours * 60 + minutes;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0L;
    }

    /**
     * Divides the day's fuel by the hh:mm difference, e.g. fuel "12" over "01:30" gives 8.0. A
     * null, non-numeric or colon-less difference is caught and gives 0.
     */
    private double getAverageFuelConsumptionPerHour(TTReport rep) {
        double fAverage = 0f;

        try {
            String[] durationParts = rep.difference.split(":");
            // The hours:minutes difference in hours, e.g. "01:30" gives 1.5; no working time gives 0.
            double hours = (Integer.parseInt(durationParts[0]) * 60 + Integer.parseInt(durationParts[1])) / 60.0;

            // A zero-length difference gives 0 rather than an infinite result.
            fAverage = hours == 0 ? 0 : Double.parseDouble(rep.fuelConsumptionDay) / hours;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // parseDouble accepts the text "NaN", which would otherwise reach the display and the
        // totals.
        return Double.isNaN(fAverage) ? 0f : fAverage;
    }

    /**
     * Keeps the first five characters, so "14:05:33" becomes "14:05"; shorter text is returned
     * unchanged, and null becomes "".
     */
    private String removeSecondsFromTime(String time) {
        if (time == null) {
            return "";
        }

        if (time.length() > 5) {
            return time.substring(0, 5);
        }

        return time;
    }

    /**
     * Rounds numeric text to one decimal in the default locale, e.g. "12.34" gives "12.3". Text
     * that does not parse is returned as it is, and null becomes "".
     */
    private String formatDistance(String distance) {
        if (distance == null) {
            return "";
        }

        try {
            double f = Double.parseDouble(distance);

            return String.format("%.1f", f);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return distance;
    }

    /**
     * Removes every double-quote character, so a value wrapped in quotes comes back without them;
     * null becomes "".
     */
    private String sanitizeString(String s) {
        if (s == null) {
            return "";
        }

        return s.replaceAll("\"", "");
    }
}
