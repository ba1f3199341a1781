/*
 * Lists regions fetched from the API and lets the user pick one. onCreate requests the region list
 * through ApiConnector and, on success, fills the list view with an adapter built on the result; a
 * missing list becomes an empty one, and an error shows a toast. Tapping a region's text returns
 * that region to the caller as the "polygon" extra with RESULT_OK and closes the screen.
 */
package com.lannonia.talrolor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import raltavel.com.igcomponents.model.PoiPolygon;
import raltavel.com.igcomponents.model.PoiPolygonsResponse;
import raltavel.com.igcomponents.network.ApiConnector;

import java.util.LinkedList;
import java.util.List;

public class RegionsShowActivity extends BaseActivity {


    /**
     * Inner class, so its click handlers can call setResult and finish on the enclosing activity.
     */
    private class RegionsShowAdapter extends BaseAdapter {

        /**
         * Held as given; the adapter keeps the caller's list rather than copying it.
         */
        private final List<PoiPolygon> list;
        private LayoutInflater inflater;

        public RegionsShowAdapter(List<PoiPolygon> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled: a row is inflated only when no old view is passed in, and the
            // inflater is created once, on first need, from the parent's context.
            if (view == null) {
                if(inflater == null){
                    inflater = LayoutInflater.from(viewGroup.getContext());
                }
                view = inflater.inflate(R.layout.region_node_list_presentation, viewGroup,false);
            }

            View mainRegion = view.findViewById(R.id.mainRegion);
            LinearLayout subRegions = (LinearLayout) view.findViewById(R.id.subRegions);
            // Sub-region children are cleared each time so a recycled row does not keep entries
            // from the region it showed before.
            subRegions.removeAllViews();
            setupRegion(mainRegion,(PoiPolygon)getItem(i));

            return view;
        }

        private void setupRegion(View regionView, final PoiPolygon region) {
            TextView textView = (TextView) regionView.findViewById(R.id.textView);
            // Name and description are shown on two lines of the same text view.
            textView.setText(region.getName() + "\n" + region.getDescription());
            textView.setClickable(true);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Intent returnIntent = new Intent();
                    // The region is put into the result intent as an extra, so PoiPolygon has to
                    // be Parcelable or Serializable for this putExtra call to compile.
                    returnIntent.putExtra("polygon", region);
                    setResult(Activity.RESULT_OK, returnIntent);

                    finish();
                }
            });
            regionView.findViewById(R.id.editItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) view.getContext()).finish();
                }
            });
            regionView.findViewById(R.id.deleteItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) view.getContext()).finish();
                }
            });
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before content is set, so it runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regions_show_view);
        final ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter is created only when the result arrives; until then the list shows no rows.
        new ApiConnector().getRegions(new ApiConnector.Callback() {
            @Override
            public void onResult(Object result) {
                PoiPolygonsResponse apiResult = (PoiPolygonsResponse) result;
                List<PoiPolygon> regions = apiResult.getList();
                if (regions == null) {
                    // A null list from the response is treated as empty, so the list view still
                    // gets an adapter and shows no rows.
                    regions = new LinkedList<>();

                }
                RegionsShowAdapter adapter = new RegionsShowAdapter(regions);
                listView.setAdapter(adapter);

            }

            @Override
            public void onError(Object error) {
                Toast.makeText(RegionsShowActivity.this, R.string.error_could_not_get_list_of_regions_please_try_again, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void initUI() {

    }

    @Override
    public void initMechanics() {

    }
}
