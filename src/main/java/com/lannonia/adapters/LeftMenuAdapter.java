/*
 * Shows a filterable view of the caller's fleet list and leaves the reaction to selection changes
 * to a subclass through four abstract callbacks. objects is the caller's list held by reference,
 * and setFilterText copies the matching entries into filteredObjects, which getCount, getItem and
 * the row views read. Selection lives on the vehicles themselves: the row checkbox and
 * checkAllTrucks/uncheckAllTrucks write TTVehicle.selected, and getSelectedVehicles reads it back
 * from the whole list. notifyDataSetChanged is BaseAdapter's own here and does not refilter, so
 * after the fleet list changes, setFilterText must run again before the redraw.
 */
package com.lannonia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannonia.holders.TTVehicle;
import com.lannonia.talrolor.R;

import java.util.ArrayList;

/**
 * The whole fleet in the left side menu. A row's checkbox toggles the vehicle's selected flag
 * (selected vehicles are drawn and polled) and its button asks for directions to the vehicle.
 */
public abstract class LeftMenuAdapter extends BaseAdapter {

    /**
     * Set through setLefMenuDelegate; while it is null, the row button does nothing.
     */
    public interface LefMenuDelegate {
        void onDirectMeSelected(TTVehicle truck);
    }

    public static class VehicleHolder {
        public CheckBox cbSelected;
        public TextView tvName;
        public TextView tvGroup;
        public View btnDirectMe;
    }

    private String              filterText = "";

    private Context             context;
    private ArrayList<TTVehicle> objects;
    /**
     * The rows shown, in fleet-list order; only setFilterText rebuilds it.
     */
    private ArrayList<TTVehicle> filteredObjects  =new ArrayList<TTVehicle>();
    private int                 resourceID;
    private LefMenuDelegate     lefMenuDelegate;

    public LeftMenuAdapter(Context context, int resource, ArrayList<TTVehicle> objects) {
        this.context    = context;
        this.objects    = objects;
        this.resourceID = resource;

        setFilterText("");
    }

    /**
     * Called after uncheckAllTrucks, and also when a row tap clears the last selected vehicle.
     */
    public abstract void onEverythingDeselected();

    /**
     * Called only by checkAllTrucks; ticking rows one by one never calls it, even when every
     * vehicle ends up selected.
     */
    public abstract void onEverythingSelected();

    public abstract void onTruckSelected(TTVehicle mItem);

    public abstract void onTruckDeselected(TTVehicle mItem);

    public void setLefMenuDelegate(LefMenuDelegate lefMenuDelegate) {
        this.lefMenuDelegate = lefMenuDelegate;
    }

    /**
     * Same matching as RightMenuAdapter: a case-sensitive substring of alias or group. It does not
     * call notifyDataSetChanged.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;

        filteredObjects.clear();

        if (filterText == null || filterText.isEmpty()) {
            filteredObjects.addAll(objects);

        } else {
            for (TTVehicle vh : objects) {
                if (vh.alias.contains(filterText) || vh.group.contains(filterText)) {
                    filteredObjects.add(vh);
                }
            }
        }
    }

    /**
     * A new list on every call, from the whole fleet whatever the filter: callers sort it and
     * remove from it.
     */
    public ArrayList<TTVehicle> getSelectedVehicles() {
        ArrayList<TTVehicle> selected = new ArrayList<TTVehicle>();
        for (TTVehicle vh : objects) {
            if (vh.selected) {
                selected.add(vh);
            }
        }
        return selected;
    }

    // getSelectedVehicles already makes a new list
    public ArrayList<TTVehicle> getSelectedVehiclesCopy() {
        return getSelectedVehicles();
    }

    /**
     * The flags are set and the rows redrawn before onEverythingSelected runs, so the subclass
     * already sees every vehicle selected, including any hidden by the filter.
     */
    public void checkAllTrucks() {
        for (TTVehicle vh : objects) {
            vh.selected = true;
        }
        notifyDataSetChanged();
        onEverythingSelected();
    }

    public void uncheckAllTrucks() {
        for (TTVehicle vh : objects) {
            vh.selected = false;
        }
        notifyDataSetChanged();
        onEverythingDeselected();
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
        // A position in the filtered list, so a vehicle's id changes whenever the filter does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return generateView(position, convertView, parent);
    }

    public View generateView(int position, View convertView, ViewGroup parent) {
        final TTVehicle vh = filteredObjects.get(position);
        VehicleHolder h = null;

        if (convertView == null) {
            // The cast requires the constructor's Context to be an Activity; any other Context
            // makes the first inflation throw ClassCastException.
            LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
            convertView = mInflater.inflate(resourceID, parent, false);

            h = new VehicleHolder();
            h.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_vehicle);
            h.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            h.tvGroup = (TextView) convertView.findViewById(R.id.tv_group);
            h.btnDirectMe = convertView.findViewById(R.id.btn_direct_me);

            convertView.setTag(h);
        } else {
            h = (VehicleHolder) convertView.getTag();
        }

        h.tvName.setText(vh.alias);
        h.tvGroup.setText(vh.group);
        h.cbSelected.setChecked(vh.selected);

        // Click listeners fire only on the user's taps, not on the setChecked above.
        h.cbSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind because rows are recycled, and it
                // captures this row's vehicle, so a reused view never toggles the vehicle it
                // showed before. The checkbox has already toggled when onClick runs, so isChecked
                // gives the new state.
                vh.selected = ((CheckBox) v).isChecked();
                if (vh.selected) {
                    onTruckSelected(vh);
                } else {
                    onTruckDeselected(vh);
                    // Example: with two vehicles selected, unticking one calls only
                    // onTruckDeselected. Unticking the second also calls onEverythingDeselected,
                    // because getSelectedVehicles then returns an empty list.
                    if (getSelectedVehicles().isEmpty()) {
                        onEverythingDeselected();
                    }
                }
            }
        });
        // Like the checkbox listener, this one is set on every bind so it refers to the vehicle
        // currently in this row.
        h.btnDirectMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lefMenuDelegate != null) {
                    lefMenuDelegate.onDirectMeSelected(vh);
                }
            }
        });

        return convertView;
    }
}
