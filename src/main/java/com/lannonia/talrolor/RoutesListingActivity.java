/*
 * Lists routes from the shared listing view model and opens the map screen for the route the user
 * taps. onCreate registers its observer before calling loadRoutes; each non-null list gets a fresh
 * adapter, and null shows an error toast instead. Tapping a row stores that route as the route on
 * display, which RouteViewActivity reads when it starts. RoutesAdapter renders each route through
 * a view holder cached in the row's tag.
 */
package com.lannonia.talrolor;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import raltavel.com.igcomponents.model.IGRoute;
import raltavel.com.igcomponents.viewmodel.route.IRoutesListingViewModel;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RoutesListingActivity extends IGActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes_listing);

        final ListView listView = findViewById(R.id.listView);

        final IRoutesListingViewModel routesListingViewModel = TalroLorApplication.app().getIGSdk()
                .getRoutingViewModelRegistry().getRoutesListingViewModel();

        // The observer is tied to this activity's lifecycle, and each non-null list replaces the
        // whole adapter.
        routesListingViewModel.routesData().observe(this, new Observer<List<IGRoute>>() {
            @Override
            public void onChanged(List<IGRoute> routes) {
                // null: the routes could not be loaded
                if (routes == null) {
                    Toast.makeText(RoutesListingActivity.this, R.string.error_could_not_get_list_of_routes_please_try_again, Toast.LENGTH_SHORT).show();
                    return;
                }
                listView.setAdapter(new RoutesAdapter(routes));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IGRoute route = (IGRoute) listView.getAdapter().getItem(position);

                // This has to happen before startActivity, because the map screen reads the route
                // on display in its onCreate.
                routesListingViewModel.setRouteOnDisplay(route);

                startActivity(new Intent(RoutesListingActivity.this, RouteViewActivity.class));
            }
        });

        // The observer is already registered when loading starts, so the result reaches it.
        routesListingViewModel.loadRoutes();
    }

    /**
     * Caches a row's five text views so each is looked up only once per inflated row.
     */
    static class RouteItemViewHolder {
        private TextView line1;
        private TextView line2;
        private TextView line3;
        private TextView line4;
        private TextView line5;

        public RouteItemViewHolder (View itemView) {
            line1 =  itemView.findViewById(R.id.line1);
            line2 =  itemView.findViewById(R.id.line2);
            line3 =  itemView.findViewById(R.id.line3);
            line4 =  itemView.findViewById(R.id.line4);
            line5 =  itemView.findViewById(R.id.line5);
        }
    }

    static class RoutesAdapter extends BaseAdapter {

        private final List<IGRoute> igRoutes;

        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        /**
         * Created lazily from the first parent's context and reused for every later row.
         */
        private LayoutInflater layoutInflater;

        public RoutesAdapter (List<IGRoute> igRoutes) {
            this.igRoutes = igRoutes;
        }

        @Override
        public int getCount() {
            return igRoutes.size();
        }

        @Override
        public Object getItem(int position) {
            return igRoutes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A row is inflated only when no recycled view is offered. A recycled view brings back
            // its holder through its tag.
            if (view == null) {
                if (layoutInflater == null) {
                    layoutInflater = LayoutInflater.from(parent.getContext());
                }

                view = layoutInflater.inflate(R.layout.route_view_item, parent, false);

                view.setTag(new RouteItemViewHolder(view));
            }

            IGRoute item = (IGRoute) getItem(position);

            RouteItemViewHolder routeItemViewHolder = (RouteItemViewHolder) view.getTag();

            routeItemViewHolder.line1.setText(item.getName());
            routeItemViewHolder.line2.setText(String.valueOf(item.getPoints().size()));

            // The duration is shown only when both dates are set; in whole hours, truncated: 09:00
            // to 11:59 gives "2 hrs.". Otherwise both fields are blanked so a recycled row does
            // not keep old text.
            if (item.getDateRouteStart() != null && item.getDateRouteEnd() != null) {
                routeItemViewHolder.line3.setText(
                        simpleDateFormat.format(item.getDateRouteStart())
                                + " - " + simpleDateFormat.format(item.getDateRouteEnd()));
                long diff = item.getDateRouteEnd().getTime() - item.getDateRouteStart().getTime();
                long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
                routeItemViewHolder.line4.setText(
                        hours + " hrs.");
            } else {
                routeItemViewHolder.line3.setText("");
                routeItemViewHolder.line4.setText("");
            }
            // line2, line3 and line4 are filled in but hidden, so only the name and the length are
            // shown.
            routeItemViewHolder.line2.setVisibility(View.GONE);
            routeItemViewHolder.line3.setVisibility(View.GONE);
            routeItemViewHolder.line4.setVisibility(View.GONE);

            // The length is divided by 1000 and shown with two decimals, e.g. 12340 gives "12.34
            // km.". The decimal separator follows the default locale.
            routeItemViewHolder.line5.setText(String.format("%.2f", item.getLength() / 1000f) + " km.");

            return view;
        }
    }
}
