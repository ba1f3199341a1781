/*
 * Keeps two lists. ArrayAdapter's own item list is what clear, add and addAll change, and
 * filteredObjects is the subset the list view actually shows. setFilterText rebuilds the subset
 * from the full list, and notifyDataSetChanged reapplies the stored filter before redrawing.
 * getCount, getItem and getView read only the subset, so every position they receive is a position
 * among the matching rows.
 */
package com.lannonia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lannonia.holders.TTVehicle;
import com.lannonia.talrolor.R;

import java.util.ArrayList;

/**
 * The vehicles to pick a report for. The rows shown are the adapter's items that match the filter
 * text; clear and addAll keep the filter.
 */
public class DailyReportAdapter extends ArrayAdapter<TTVehicle> {

    public static class VehicleHolder {
        public TextView tvName;
        public TextView tvGroup;
    }

    /**
     * Kept so notifyDataSetChanged can reapply the last filter; null or empty lets every item
     * through.
     */
    private String               filterText = "";
    private ArrayList<TTVehicle> filteredObjects = new ArrayList<TTVehicle>();
    private int                  resourceID;

    public DailyReportAdapter(Context context, int resource, ArrayList<TTVehicle> objects) {
        super(context, resource, objects);
        this.resourceID = resource;

        setFilterText("");
    }

    /**
     * Matches a case-sensitive substring of alias or group, as RightMenuAdapter does.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;

        filteredObjects.clear();
        // super.getCount and super.getItem read the full item list; the overridden versions would
        // read the subset that is being rebuilt here.
        for (int i = 0; i < super.getCount(); i++) {
            TTVehicle vh = super.getItem(i);
            // For example, filter "Van" keeps alias "Van 7" and group "Vans" but drops alias "van
            // 7".
            if (filterText == null || filterText.isEmpty() || vh.alias.contains(filterText) || vh.group.contains(filterText)) {
                filteredObjects.add(vh);
            }
        }
    }

    /**
     * ArrayAdapter's clear and addAll end here, so the visible list follows them.
     */
    @Override
    public void notifyDataSetChanged() {
        // Refiltering first means the observers woken by the super call already read the new
        // count.
        setFilterText(filterText);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredObjects.size();
    }

    @Override
    public TTVehicle getItem(int position) {
        return filteredObjects.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TTVehicle vh = filteredObjects.get(position);
        VehicleHolder h = null;

        // A row is inflated once and its holder stored in the tag, so a recycled row only has its
        // two texts reset.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceID, parent, false);

            h = new VehicleHolder();
            h.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            h.tvGroup = (TextView) convertView.findViewById(R.id.tv_group);

            convertView.setTag(h);
        } else {
            h = (VehicleHolder) convertView.getTag();
        }

        h.tvName.setText(vh.alias);
        h.tvGroup.setText(vh.group);

        return convertView;
    }
}
