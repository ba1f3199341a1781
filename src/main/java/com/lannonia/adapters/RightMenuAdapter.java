/*
 * Backs a side-menu list of vehicles that can be filtered and sorted. objects holds the full list,
 * while filteredObjects holds the rows on show, and getCount, getItem and generateView all read
 * filteredObjects. setFilterText rebuilds that list from objects and re-sorts it with the
 * comparator last passed to sort. Each row shows a vehicle's name, group and speed, plus an engine
 * icon and a connection icon, using a cached VehicleHolder.
 */
package com.lannonia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannonia.holders.TTVehicle;
import com.lannonia.talrolor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class RightMenuAdapter extends BaseAdapter {

    public static class VehicleHolder {
        public TextView tvName;
        public TextView tvGroup;
        public TextView tvSpeed;
        public ImageView imvEngineStatus;
        public ImageView imvConnectionStatus;
    }

    private String              filterText = "";

    private Context             context;
    private ArrayList<TTVehicle> objects;
    /**
     * The list the adapter actually exposes; its positions are the ones the list view uses.
     */
    private ArrayList<TTVehicle> filteredObjects  =new ArrayList<TTVehicle>();
    private int                 resourceID;
    /**
     * Remembered so that later filter changes keep the same order.
     */
    private Comparator          comparator;

    public RightMenuAdapter(Context context, int resource, ArrayList<TTVehicle> objects) {
        this.context    = context;
        this.objects    = objects;
        this.resourceID = resource;

        setFilterText("");
    }

    public String getFilterText() {
        return filterText;
    }

    /**
     * Keeps vehicles whose alias or group contains the text, matched case-sensitively; null or
     * empty text keeps all of them. Unlike sort, it does not call notifyDataSetChanged.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;

        filteredObjects.clear();

        if (filterText == null || filterText.isEmpty()) {
            filteredObjects.addAll(objects);

        } else {
            for (TTVehicle vh : objects) {
                String alias = vh.alias;
                String group = vh.group;

                if (alias.contains(filterText) || group.contains(filterText)) {
                    filteredObjects.add(vh);
                }
            }
        }

        if (comparator != null) {
            Collections.sort(filteredObjects, comparator);
        }
    }

    /**
     * Sorts only the rows on show and stores the comparator for later filtering.
     */
    public void sort(Comparator comparator) {
        this.comparator = comparator;
        Collections.sort(filteredObjects, comparator);
        notifyDataSetChanged();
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
    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes whenever the filter or the
        // order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return generateView(position, convertView, parent);
    }

    public View generateView(int position, View convertView, ViewGroup parent) {
        TTVehicle vh = filteredObjects.get(position);
        VehicleHolder h = null;

        if (convertView == null) {
            LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
            convertView = mInflater.inflate(resourceID, parent, false);

            h = new VehicleHolder();
            h.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            h.tvGroup = (TextView) convertView.findViewById(R.id.tv_group);
            h.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
            h.imvEngineStatus = (ImageView) convertView.findViewById(R.id.imv_engine_status);
            h.imvConnectionStatus = (ImageView) convertView.findViewById(R.id.imv_connection_status);

            convertView.setTag(h);
        } else {
            h = (VehicleHolder) convertView.getTag();
        }

        h.tvGroup.setText(vh.group);
        h.tvName.setText(vh.alias);
        h.tvSpeed.setText(vh.speed);

        // With the engine on, a speed above 0 shows green and 0 or less shows red. Speed must be
        // integer text, or parseInt throws. Any other engine value shows grey.
        if (vh.engine.equals(context.getString(R.string.engine_on))) {
            int speed = Integer.parseInt(vh.speed);
            if (speed > 0) {
                h.imvEngineStatus.setImageResource(R.drawable.green_circle);

            } else {
                h.imvEngineStatus.setImageResource(R.drawable.red_circle);
            }

        } else {
            h.imvEngineStatus.setImageResource(R.drawable.grey_circle);
        }

        if (vh.ip.equals("green")) {
            h.imvConnectionStatus.setImageResource(R.drawable.signal_excellent);

        } else {
            h.imvConnectionStatus.setImageResource(R.drawable.signal_none);
        }

        // Delay 1 shows low signal, 2 normal, and 3 or 4 excellent.
        switch (vh.connectionDelayTime) {
            case 1:
                h.imvConnectionStatus.setImageResource(R.drawable.signal_low);
                break;
            case 2:
                h.imvConnectionStatus.setImageResource(R.drawable.signal_normal);
                break;
            case 3:
                h.imvConnectionStatus.setImageResource(R.drawable.signal_excellent);
                break;
            case 4:
                h.imvConnectionStatus.setImageResource(R.drawable.signal_excellent);
                break;
            default:
                // Unknown connection state
                h.imvConnectionStatus.setImageResource(R.drawable.signal_none);
                h.imvEngineStatus.setImageResource(R.drawable.question_circle);
                break;
        }

        return convertView;
    }

    /**
     * Appends to the rows on show only, without sorting or notifying; the next setFilterText call
     * rebuilds that list from objects.
     */
    public void addAll(Collection<? extends TTVehicle> objects) {
        this.filteredObjects.addAll(objects);
    }
}
