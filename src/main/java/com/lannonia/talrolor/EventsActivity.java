package com.lannonia.talrolor;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannonia.holders.TTVehicle;

import java.util.ArrayList;

/**
 * Lists the events or the checks of the vehicles passed in the "vehicles" extra.
 */
public abstract class EventsActivity extends BaseActivity {

    // set by TriggeredEventsActivity before super.onCreate
    protected boolean modeTriggeredEvents = false;

    protected TextView tvTitle;
    protected ListView lvEvents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI looks up its views.
        setContentView(R.layout.events_activity);
        initUI();
        initMechanics();
    }

    @Override
    public void initUI() {
        tvTitle = (TextView) findViewById(R.id.tvEventsTitle);
        lvEvents = (ListView) findViewById(R.id.lvEvents);
        // Shown in place of the list when there are no rows.
        lvEvents.setEmptyView(findViewById(R.id.tvEventsEmpty));
    }

    @Override
    public void initMechanics() {
        // the title of the events menu item that opened the screen
        tvTitle.setText(modeTriggeredEvents ? R.string.option_checks : R.string.option_events);

        // Without the extra, the rows are whatever the shared list already holds.
        ArrayList<TTVehicle> vehicles = getIntent().getParcelableArrayListExtra("vehicles");
        if (vehicles != null) {
            selectObjects(vehicles);
        }

        // A copy, because the 5-s poll of MainActivity rewrites the shared lists in the background.
        ArrayList<String> rows = new ArrayList<String>();
        for (String text : new ArrayList<String>(returnAdapterArray())) {
            // A time is added only in triggered mode, and only when one is known. "X" with time
            // "10:15" becomes "X (10:15)".
            String time = modeTriggeredEvents ? TriggeredEventsActivity.triggeredEventsTimes.get(text) : null;
            rows.add(time != null ? text + " (" + time + ")" : text);
        }
        lvEvents.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    public abstract ArrayList<String> selectObjects(ArrayList<TTVehicle> list);

    public abstract ArrayList<String> returnAdapterArray();
}
