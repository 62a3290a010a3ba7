/*
 * Runs the route search panel over the activity's Google map. The user picks a start and an end
 * point through SelectPointDialog, by address, route zone, map tap or device location.
 * searchClickListener sends both points and five transport-type toggles to HTTPHelper on a worker
 * thread, and updateResults takes the list of found routes. Found and saved routes share one
 * horizontal RecyclerView on the second and third tabs: updateList swaps its list, drawRoute
 * paints the route in view, splitting it at transfer zones, and addWalkingRoutes adds dashed walks
 * from the Directions API. Every drawn polyline is kept in mapLines and removed before the next
 * draw, and saved routes are kept as Gson JSON in SharedPreferences under numbered keys.
 */
package gts.dozor_city.search;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.TravelMode;

import gts.dozor_city.HTTPHelper;
import gts.dozor_city.JSONLatLng;
import gts.dozor_city.JSONRouteZone;
import gts.dozor_city.MainActivity;
import gts.dozor_city.R;
import gts.dozor_city.Route;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Built once per MainActivity after its layout is set, because the constructor looks up views by
 * id and uses them at once; every other method assumes the views, the adapter and
 * selectPointDialog already exist.
 */
public class RouteSearchEx {

    /**
     * Supplies the map, the route catalogue routesList, the location settings dialog, the views
     * and the preferences used throughout.
     */
    final MainActivity context;
    private HTTPHelper httpHelper;

    private TextView textRouteStart;
    private TextView textRouteEnd;
    private Marker startMarker;
    private Marker endMarker;

    /**
     * Progress dialog shown from a search click until updateResults dismisses it and sets it back
     * to null.
     */
    private ProgressDialog pd;

    /**
     * Every polyline now on the map for the shown route, both transit legs and walks; it is also
     * passed to the adapter. drawRoute, the first tab and showControls(false) clear it.
     */
    private List<Polyline> mapLines = new ArrayList<>();
    /**
     * The route whose lines mapLines holds, or null once they are cleared; walk lines that come
     * back for any other route are not drawn.
     */
    private JSONRouteResult drawnRoute;

    private SnapHelper snapHelper;
    private TabHost tabHost;

    /**
     * searchResults is null until a search returns and again after changeCity; the one
     * RecyclerView shows either this list or storedRoutes, depending on the tab.
     */
    private List<JSONRouteResult> searchResults;
    /**
     * Replaced by LoadRoutesTask in the background, then grown by storeRoute and shrunk by
     * removeRoute.
     */
    private List<JSONRouteResult> storedRoutes;

    /**
     * Used for the walking Directions requests and shared with SelectPointDialog; built near the
     * end of the constructor.
     */
    private GeoApiContext geoApiContext;

    private SelectPointDialog selectPointDialog;
    private RecyclerView recyclerView;

    /**
     * Width in screen pixels, used for transit legs and walking lines alike.
     */
    private static final float ROUTE_LINE_WIDTH = 10;

    /**
     * The points a search sends; null until picked and again after changeCity. The swap button
     * exchanges them.
     */
    private JSONLatLng startPoint = null;
    private JSONLatLng endPoint = null;

    /**
     * Written only by address picks; zone picks, location picks and the swap leave them as they
     * were.
     */
    private GeocodingResult startAddress = null;
    private GeocodingResult endAddress = null;

    /**
     * True while the stored tab is showing; drawRoute then frames the camera on each route's saved
     * realStart and realEnd instead of the current picks.
     */
    private Boolean onStoredPage = false;
    /**
     * Adapter position of the route last drawn from scrolling; -1 until then, and again for each
     * new list.
     */
    private int visibleIndex = -1;
    private RoutesSearchResultsAdapter adapter;

    /**
     * Walking lines are drawn dashed: 30-pixel dashes with 20-pixel gaps, so they stand apart from
     * the solid transit legs.
     */
    private List<PatternItem> walkLinePattern = Arrays.asList(
            new Dash(30), new Gap(20));

    public RouteSearchEx(final MainActivity context, HTTPHelper httpHelper) {
        this.context = context;
        this.httpHelper = httpHelper;

        textRouteStart = (TextView) context.findViewById(R.id.textRouteStart);
        textRouteEnd = (TextView) context.findViewById(R.id.textRouteEnd);

        // Each tap reinstalls the listener on the one shared dialog, so a pick goes to whichever
        // field opened the dialog last.
        textRouteStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPointDialog.show();
                selectPointDialog.setClickListener(new SelectPointDialog.MyItemClickListener() {
                    @Override
                    public void onItemClick(GeocodingResult address) {
                        // An address pick keeps the geocoding result and its coordinates; the old
                        // marker is removed and a new one added rather than moved.
                        startAddress = address;
                        startPoint = new JSONLatLng(address.geometry.location.lat, address.geometry.location.lng);

                        // The label joins the second and first address components, e.g. components
                        // "12" and "Main St" give "Main St, 12"; the address needs at least two
                        // components.
                        textRouteStart.setText(address.addressComponents[1].longName + ", " + address.addressComponents[0].longName);
                        if (startMarker != null)
                            startMarker.remove();

                        LatLng center = new LatLng(address.geometry.location.lat, address.geometry.location.lng);
                        startMarker = context.map.addMarker(new MarkerOptions()
                                .position(center)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_062)));

                        context.map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, context.getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups))); //Move Camera to provided latitude and longitude
                    }
                    @Override
                    public void onItemClick(JSONRouteZone routeZone) {
                        // A zone pick uses the zone's own point, and its label is the second entry
                        // of the zone's name array.
                        startPoint = new JSONLatLng(routeZone.point.lat, routeZone.point.lng);
                        if (startMarker != null)
                            startMarker.remove();

                        textRouteStart.setText(routeZone.name[1]);
                        LatLng center = new LatLng(routeZone.point.lat, routeZone.point.lng);
                        startMarker = context.map.addMarker(new MarkerOptions()
                                .position(center)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_062)));

                        context.map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, context.getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups))); //Move Camera to provided latitude and longitude
                    }

                    @Override
                    public void onLocationClick() {
                        // A location pick goes through handleLocation, which hands the device fix
                        // back to the dialog as if the map were tapped.
                        handleLocation();
                    }
                });
            }
        });
        textRouteEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start field, with the end icon img_061, except that the camera
                // is first sent to the city view.
                selectPointDialog.show();
                context.mapCameraMoveToCity();

                selectPointDialog.setClickListener(new SelectPointDialog.MyItemClickListener() {
                    @Override
                    public void onItemClick(GeocodingResult address) {
                        endAddress = address;
                        endPoint = new JSONLatLng(address.geometry.location.lat, address.geometry.location.lng);

                        textRouteEnd.setText(address.addressComponents[1].longName + ", " + address.addressComponents[0].longName);
                        if (endMarker != null)
                            endMarker.remove();

                        LatLng center = new LatLng(address.geometry.location.lat, address.geometry.location.lng);
                        endMarker = context.map.addMarker(new MarkerOptions()
                                .position(center)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_061)));

                        context.map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, context.getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups))); //Move Camera to provided latitude and longitude
                    }

                    @Override
                    public void onItemClick(JSONRouteZone routeZone) {
                        // Zone pick for the end point, mirroring the start-field case.
                        endPoint = new JSONLatLng(routeZone.point.lat, routeZone.point.lng);
                        if (endMarker != null)
                            endMarker.remove();

                        textRouteEnd.setText(routeZone.name[1]);
                        LatLng center = new LatLng(routeZone.point.lat, routeZone.point.lng);
                        endMarker = context.map.addMarker(new MarkerOptions()
                                .position(center)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_061)));

                        context.map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, context.getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups))); //Move Camera to provided latitude and longitude
                    }

                    @Override
                    public void onLocationClick() {
                        handleLocation();
                    }
                });
            }
        });

        context.findViewById(R.id.routesSwap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Labels and points are swapped together so each label keeps matching the
                // coordinates a search will send.
                String currentText = textRouteStart.getText().toString();
                textRouteStart.setText(textRouteEnd.getText().toString());
                textRouteEnd.setText(currentText);
                JSONLatLng currentPoint = startPoint;
                startPoint = endPoint;
                endPoint = currentPoint;

                // With either marker missing, getPosition throws before any marker moves, the
                // catch swallows it, and only labels and points end up swapped.
                try {
                    LatLng markerPos = startMarker.getPosition();
                    startMarker.setPosition(endMarker.getPosition());
                    endMarker.setPosition(markerPos);
                } catch (Exception ignored) {
                }
            }
        });

        // setup() must run before addTab because this TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost = (TabHost) context.findViewById(R.id.tabHost);
        tabHost.setup();

        // Three tabs: search form, results and stored; the last two use the same content layout,
        // so one RecyclerView serves both and the tab listener chooses its list.
        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.routesSearchTabLayout);
        spec.setIndicator("Пошук");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.routesResultTabLayout);
        spec.setIndicator("Маршрути");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag3");
        spec.setContent(R.id.routesResultTabLayout);
        spec.setIndicator("Обрані");
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);
        // Results stay disabled until a search finds something, and stored stays disabled until
        // LoadRoutesTask reads at least one saved route or one is saved.
        tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
        tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);

        // Each tab is fixed at 42 dp converted to pixels, e.g. density 2.0 gives 84 pixels, and
        // its title at 14 dp.
        for(int i=0; i< tabHost.getTabWidget().getTabCount(); i++)
        {
            final float scale = context.getResources().getDisplayMetrics().density;
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (42 * scale); //fixed height of tabs (42dp)

            TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                Log.i("***Selected Tab", "Im currently in tab with index::" + (tabHost.getCurrentTab()));
                // Opening a list tab loads its list into the adapter, and updateList draws its
                // first route at once.
                if ("tag3".equals(tag)) {
                    onStoredPage = true;
                    updateList(storedRoutes, true);
                } else if ("tag2".equals(tag)) {
                    onStoredPage = false;
                    updateList(searchResults, false);
                } else if ("tag1".equals(tag)) {
                    //clear all route lines
                    for (Polyline line : mapLines) {
                        line.remove();
                    }
                    // The search tab shows no route, so all lines go; clearing drawnRoute also
                    // makes any walking result still in flight drop its line.
                    mapLines.clear();
                    drawnRoute = null;
                }

                // On the search and results tabs the markers go back to the picked points,
                // replacing any a stored route placed at its saved ends; the stored tab keeps what
                // drawRoute placed.
                if ("tag1".equals(tag) || "tag2".equals(tag)) {
                    if (startMarker != null)
                        startMarker.remove();

                    if (startPoint != null) {
                        LatLng startLatLng = new LatLng(startPoint.lat, startPoint.lng);
                        startMarker = context.map.addMarker(new MarkerOptions()
                                .position(startLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_062)));
                    }

                    if (endMarker != null)
                        endMarker.remove();

                    if (endPoint != null) {
                        LatLng endLatLng = new LatLng(endPoint.lat, endPoint.lng);
                        endMarker = context.map.addMarker(new MarkerOptions()
                                .position(endLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_061)));
                    }
                }
            }
        });

        recyclerView = (RecyclerView) context.findViewById(R.id.routesResultRecyclerView);

        // Returning true makes notifyItemChanged rebind the same holder in place instead of
        // cross-fading a copy, which addWalkingRoutes relies on when it refreshes a card.
        recyclerView.setItemAnimator(new DefaultItemAnimator(){
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        });

        // No off-screen views are cached, so a card that scrolls away goes through binding again
        // when it comes back.
        recyclerView.setItemViewCacheSize(0);

        final LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);

        // The adapter starts with no list; updateList supplies one with the page mode later.
        adapter = new RoutesSearchResultsAdapter(context, null);
        recyclerView.setAdapter(adapter);
        adapter.setLinesArray(mapLines);

        // The snap helper settles each fling on one card, and the scroll listener below draws
        // whatever card is first visible once scrolling stops.
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        context.findViewById(R.id.routeSearchGo).setOnClickListener(searchClickListener);

        // Store is used from the results list and remove from the stored list, so each indexes the
        // list that tab put in the adapter.
        adapter.setClickListener(new RoutesSearchResultsAdapter.MyItemClickListener() {
            @Override
            public void onItemClickStore(View view, int position)
            {
                JSONRouteResult route = searchResults.get(position);
                storeRoute(route);
            }

            @Override
            public void onItemClickRemove(View view, int position)
            {
                // The route is taken before the dialog opens, so a confirmed removal deletes the
                // tapped route even if positions change meanwhile.
                final JSONRouteResult route = storedRoutes.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setMessage(R.string.delete_route_request);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        removeRoute(route);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean mScrolled = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only real movement arms a redraw; the zero-delta calls RecyclerView makes on
                // layout are ignored.
                if (dx != 0 || dy != 0){
                    mScrolled = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A redraw happens once a user scroll has come to rest, not on each scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                    mScrolled = false;

                    int position = horizontalLayoutManager.findFirstVisibleItemPosition();
                    Log.d("scroll", " position " + position);
                    // Redraws only when the settled position changed, e.g. a fling from card 2
                    // that settles back on card 2 draws nothing.
                    if (visibleIndex != position) {
                        visibleIndex = position;
                        drawRoute(visibleIndex);
                    }
                }
            }
        });

        // Runs in the background; storedRoutes is replaced there, and the stored tab is enabled
        // when it finishes with at least one route.
        loadStoredRoutes();

        // The API key and base URL come from JVM system properties, each with a built-in fallback.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(System.getProperty("gts.dozor_city.maps_api_key", "YOUR_API_KEY"))
                .baseUrlOverride(System.getProperty("gts.dozor_city.maps_url", "https://maps.googleapis.com"))
                .build();

        // The dialog is created last; the field listeners reach it only when tapped, which is
        // after the constructor returns.
        selectPointDialog = new SelectPointDialog(context, geoApiContext);
    }

    /**
     * Draws the route at position: removes the old lines, frames the camera, draws one transit
     * line or two legs split at the transfer, starts the walking requests and moves both markers
     * to the route's saved ends.
     */
    private void drawRoute(int position)
    {
        // The list comes from the adapter, so position indexes whichever list the current tab put
        // there.
        RoutesSearchResultsAdapter adapter = (RoutesSearchResultsAdapter) recyclerView.getAdapter();
        JSONRouteResult routeResult = adapter.getItems().get(position);

        for (Polyline line : mapLines)
        {
            line.remove();
        }
        mapLines.clear();
        // Set before the walking requests go out, because their callbacks draw only while this
        // same object is still the drawn route.
        drawnRoute = routeResult;


        // The bounds cover every route point plus the two end points chosen below.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        List<LatLng> pointsList = new ArrayList<>();
        for (JSONLatLng point : routeResult.points)
        {
            LatLng latLng = new LatLng(point.lat, point.lng);
            pointsList.add(latLng);

            builder.include(latLng);
        }

        // Result routes are framed with the current picks; stored routes use the ends saved with
        // them, since the picks may belong to another search.
        if (!onStoredPage) {
            if (startPoint != null) {
                builder.include(new LatLng(startPoint.lat, startPoint.lng));
            }
            if (endPoint != null) {
                builder.include(new LatLng(endPoint.lat, endPoint.lng));
            }
        } else {
            if (routeResult.realStart != null) {
                builder.include(new LatLng(routeResult.realStart.lat, routeResult.realStart.lng));
            }
            if (routeResult.realEnd != null) {
                builder.include(new LatLng(routeResult.realEnd.lat, routeResult.realEnd.lng));
            }

        }

        // LatLngBounds.Builder.build throws when no point was included, e.g. an empty route with
        // no ends; the camera then stays where it is.
        try {
            LatLngBounds bounds = builder.build();
            // The 20-pixel padding keeps the outermost points off the map edge.
            context.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
        } catch (Exception ignored) {
        }

        // Route colours and zones come from the activity's route catalogue, keyed by the ids in
        // the result.
        Route routeStart = context.routesList.getByKey(routeResult.routeIdStart);
        Route routeEnd = context.routesList.getByKey(routeResult.routeIdEnd);

        // A single-route trip is one line in that route's colour through all points.
        if (routeResult.routeIdStart == routeResult.routeIdEnd) {
            List<LatLng> pointsListLocal = new ArrayList<>();
            for (JSONLatLng point : routeResult.points)
            {
                pointsListLocal.add(new LatLng(point.lat, point.lng));
            }
            Polyline polyline = context.map.addPolyline(new PolylineOptions()
                    .addAll(pointsListLocal)
                    .color(routeStart.color)
                    .width(ROUTE_LINE_WIDTH));

            mapLines.add(polyline);
        } else if (routeResult.transferZones != null && routeResult.transferRoutesIds != null
                && routeResult.transferZones.size() > 1 && routeResult.transferRoutesIds.size() > 1
                && routeResult.transferZones.size() == routeResult.transferRoutesIds.size()) {
            // A transfer trip needs both transfer lists, at least two entries in each and equal
            // sizes; only entries 0 and 1 are used. Transfer zone 0 is looked up on the start
            // route, zone 1 on the end route. Example: points P0..P9, zone 0 at P4 and zone 1 at
            // P6 give legs P0..P4 and P6..P9, and the walk between them comes from
            // addWalkingRoutes.
            JSONRouteZone routeStartZone = Helper.findZoneById(routeStart.zones, routeResult.transferZones.get(0));
            JSONRouteZone routeEndZone = routeEnd != null ? Helper.findZoneById(routeEnd.zones, routeResult.transferZones.get(1)) : null;

            // first leg: from the beginning up to the first transfer point
            List<LatLng> pointsListLocal1 = new ArrayList<>();
            boolean startRecording = false;
            // With no zone found this is null, equals(null) is never true, and the first leg runs
            // to the last point.
            LatLng transferPoint1 = routeStartZone != null ? new LatLng(routeStartZone.point.lat, routeStartZone.point.lng) : null;
            for (JSONLatLng point : routeResult.points)
            {
                LatLng latLng = new LatLng(point.lat, point.lng);
                pointsListLocal1.add(latLng);

                // LatLng.equals compares exact coordinates, so this leg ends only on a route point
                // identical to the transfer zone's point, which is kept as the last vertex. With
                // no such point, or no such zone on the route, the first leg covers the whole
                // route.
                if (latLng.equals(transferPoint1)) {
                    break;
                }
            }
            Polyline polyline = context.map.addPolyline(new PolylineOptions()
                    .addAll(pointsListLocal1)
                    .color(routeStart.color)
                    .width(ROUTE_LINE_WIDTH));
            mapLines.add(polyline);

            // second leg: from the second transfer point to the end
            List<LatLng> pointsListLocal2 = new ArrayList<>();
            startRecording = false;
            LatLng transferPoint2 = routeEndZone != null ? new LatLng(routeEndZone.point.lat, routeEndZone.point.lng) : null;
            for (JSONLatLng point : routeResult.points)
            {
                LatLng latLng = new LatLng(point.lat, point.lng);
                // Recording starts at the first point exactly equal to the second transfer zone's
                // point and runs to the end. With no match, or no such zone or end route, this
                // leg has no points.
                if (latLng.equals(transferPoint2)) {
                    startRecording = true;
                }
                if (startRecording) {
                    pointsListLocal2.add(latLng);
                }
            }
            // The second leg takes the end route's colour, or the start route's when the end route
            // is not in the catalogue.
            Polyline polyline2 = context.map.addPolyline(new PolylineOptions()
                    .addAll(pointsListLocal2)
                    .color(routeEnd != null ? routeEnd.color : routeStart.color)
                    .width(ROUTE_LINE_WIDTH));
            mapLines.add(polyline2);
        }

        // Walk lines arrive later from network callbacks and join mapLines only if this route is
        // still drawnRoute then.
        addWalkingRoutes(routeResult, position);

        // Markers move to the saved realStart and realEnd, which updateResults set from the picks
        // at search time.
        if (startMarker != null)
            startMarker.remove();

        LatLng startLatLng = new LatLng(routeResult.realStart.lat, routeResult.realStart.lng);
        startMarker = context.map.addMarker(new MarkerOptions()
                .position(startLatLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_062)));

        if (endMarker != null)
            endMarker.remove();

        LatLng endLatLng = new LatLng(routeResult.realEnd.lat, routeResult.realEnd.lng);
        endMarker = context.map.addMarker(new MarkerOptions()
                .position(endLatLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_061)));
    }

    /**
     * Issues up to three asynchronous walking Directions requests: start point to boarding zone,
     * alighting zone to end point, and first to second transfer point. Map work in the callbacks
     * is posted with runOnUiThread, and each drawn line joins mapLines so the next drawRoute
     * removes it; a line that comes back after another route was drawn is dropped. A failed
     * request draws nothing and leaves that walk's time and length unset.
     */
    private void addWalkingRoutes(final JSONRouteResult routeResult, final int position) {
        Route routeStart = context.routesList.getByKey(routeResult.routeIdStart);
        Route routeEnd = context.routesList.getByKey(routeResult.routeIdEnd);

        // The boarding zone is looked up on the start route and the alighting zone on the end
        // route; with no end route there is no end walk.
        JSONRouteZone zoneStart = Helper.findZoneById(routeStart.zones, routeResult.routeZoneStart);
        JSONRouteZone zoneEnd = routeEnd != null ? Helper.findZoneById(routeEnd.zones, routeResult.routeZoneEnd) : null;

        if (zoneStart != null) {
            // The walk starts at the result's own startPoint, which may differ from the picked
            // realStart.
            com.google.maps.model.LatLng origin = new com.google.maps.model.LatLng(routeResult.startPoint.lat, routeResult.startPoint.lng);
            com.google.maps.model.LatLng destination = new com.google.maps.model.LatLng(zoneStart.point.lat, zoneStart.point.lng);
            //перевірка маршрута
            if (!origin.equals(destination)) {
                // Identical origin and destination need no walk, so no request is sent.
                DirectionsApi.newRequest(geoApiContext)
                        .mode(TravelMode.WALKING)
                        .origin(origin)
                        .destination(destination)
                        .setCallback(new PendingResult.Callback<DirectionsResult>() {
                            @Override
                            public void onResult(final DirectionsResult result) {
                                final List<LatLng> pointsRouteStart = new ArrayList<>();
                                // Only the first route and its first leg are read; the overview
                                // polyline is decoded into points for drawing.
                                List<com.google.maps.model.LatLng> latLngList = result.routes[0].overviewPolyline.decodePath();

                                // Integer division truncates, e.g. 179 seconds give 2 minutes.
                                routeResult.startWalkTime = result.routes[0].legs[0].duration.inSeconds / 60;
                                routeResult.startWalkLength = result.routes[0].legs[0].distance.inMeters;

                                for (com.google.maps.model.LatLng point : latLngList) {
                                    pointsRouteStart.add(new LatLng(point.lat, point.lng));
                                }

                                // An empty path draws nothing, but the time and length above are
                                // already set on the route.
                                if (pointsRouteStart.size() > 0) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Compared by identity: if another route was drawn, or
                                            // the lines were cleared, while this request ran, its
                                            // line is dropped.
                                            if (routeResult != drawnRoute) {
                                                return;
                                            }
                                            // 0x88888888 is ARGB: grey at alpha 0x88, so the walk
                                            // stays partly see-through over the map.
                                            Polyline polyline = context.map.addPolyline(new PolylineOptions()
                                                    .addAll(pointsRouteStart)
                                                    .color(0x88888888)
                                                    .width(ROUTE_LINE_WIDTH));

                                            polyline.setPattern(walkLinePattern);
                                            mapLines.add(polyline);
                                        }
                                    });
                                }

                                // Rebinds the card at the position drawRoute was given, so it can
                                // show the walk time and length just set.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView.getAdapter().notifyItemChanged(position);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                String error = e.getLocalizedMessage();
                            }
                        });
            }
        }

        if (zoneEnd != null) {
            // The end walk runs from the alighting zone to the result's endPoint.
            com.google.maps.model.LatLng destination2 = new com.google.maps.model.LatLng(routeResult.endPoint.lat, routeResult.endPoint.lng);
            com.google.maps.model.LatLng origin2 = new com.google.maps.model.LatLng(zoneEnd.point.lat, zoneEnd.point.lng);
            //перевірка маршрута
            if (!destination2.equals(origin2)) {
                // The walk goes from the alighting zone to routeResult.endPoint.
                DirectionsApi.newRequest(geoApiContext)
                        .mode(TravelMode.WALKING)
                        .origin(origin2)
                        .destination(destination2)
                        .setCallback(new PendingResult.Callback<DirectionsResult>() {
                            @Override
                            public void onResult(final DirectionsResult result) {
                                final List<LatLng> pointsRouteEnd = new ArrayList<>();
                                List<com.google.maps.model.LatLng> latLngList = result.routes[0].overviewPolyline.decodePath();

                                // Same minute truncation as the start walk.
                                routeResult.endWalkTime = result.routes[0].legs[0].duration.inSeconds / 60;
                                routeResult.endWalkLength = result.routes[0].legs[0].distance.inMeters;

                                for (com.google.maps.model.LatLng point : latLngList) {
                                    pointsRouteEnd.add(new LatLng(point.lat, point.lng));
                                }

                                if (pointsRouteEnd.size() > 0) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (routeResult != drawnRoute) {
                                                return;
                                            }
                                            Polyline polyline = context.map.addPolyline(new PolylineOptions()
                                                    .addAll(pointsRouteEnd)
                                                    .color(0x88888888)
                                                    .width(ROUTE_LINE_WIDTH));

                                            polyline.setPattern(walkLinePattern);
                                            mapLines.add(polyline);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                String error = e.getLocalizedMessage();
                            }
                        });
            }
        }

        // Same transfer conditions as drawRoute, so a transfer walk exists only when the two legs
        // were drawn.
        if (routeResult.transferZones != null && routeResult.transferRoutesIds != null
                && routeResult.transferZones.size() > 1 && routeResult.transferRoutesIds.size() > 1
                && routeResult.transferZones.size() == routeResult.transferRoutesIds.size()) {
            JSONRouteZone routeStartZone = Helper.findZoneById(routeStart.zones, routeResult.transferZones.get(0));
            JSONRouteZone routeEndZone = routeEnd != null ? Helper.findZoneById(routeEnd.zones, routeResult.transferZones.get(1)) : null;

            // Both transfer zones must be found; otherwise no transfer walk is requested.
            if (routeStartZone != null && routeEndZone != null) {
                com.google.maps.model.LatLng transferPoint1 = new com.google.maps.model.LatLng(routeStartZone.point.lat, routeStartZone.point.lng);
                com.google.maps.model.LatLng transferPoint2 = new com.google.maps.model.LatLng(routeEndZone.point.lat, routeEndZone.point.lng);

                // Covers the gap drawRoute leaves between the end of the first leg and the start
                // of the second.
                DirectionsApi.newRequest(geoApiContext)
                        .mode(TravelMode.WALKING)
                        .origin(transferPoint1)
                        .destination(transferPoint2)
                        .setCallback(new PendingResult.Callback<DirectionsResult>() {
                            @Override
                            public void onResult(final DirectionsResult result) {
                                final List<LatLng> pointsTransfer = new ArrayList<>();
                                List<com.google.maps.model.LatLng> latLngList = result.routes[0].overviewPolyline.decodePath();

                                // Same minute truncation as the other walks.
                                routeResult.transferWalkTime = result.routes[0].legs[0].duration.inSeconds / 60;
                                routeResult.transferWalkLength = result.routes[0].legs[0].distance.inMeters;

                                for (com.google.maps.model.LatLng point : latLngList) {
                                    pointsTransfer.add(new LatLng(point.lat, point.lng));
                                }

                                if (pointsTransfer.size() > 0) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (routeResult != drawnRoute) {
                                                return;
                                            }
                                            Polyline polyline = context.map.addPolyline(new PolylineOptions()
                                                    .addAll(pointsTransfer)
                                                    .color(0x88888888)
                                                    .width(ROUTE_LINE_WIDTH));

                                            polyline.setPattern(walkLinePattern);
                                            mapLines.add(polyline);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                String error = e.getLocalizedMessage();
                            }
                        });
            }
        }
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both points must be picked; otherwise the click does nothing and no dialog appears.
            if (startPoint == null || endPoint == null) {
                return;
            }

            // Not cancelable, so it stays up until updateResults dismisses it.
            pd = new ProgressDialog(context);
            pd.setMessage(context.getResources().getString(R.string.do_search_route));
            pd.setCancelable(false);
            pd.show();

            // One digit per transport toggle joined by dashes, e.g. toggles 0 and 2 checked give
            // "1-0-1-0-0".
            final String filter = (((ToggleButton) context.findViewById(R.id.routeSearchType0)).isChecked() ? "1" : "0") + "-" +
                    (((ToggleButton) context.findViewById(R.id.routeSearchType1)).isChecked() ? "1" : "0") + "-" +
                    (((ToggleButton) context.findViewById(R.id.routeSearchType2)).isChecked() ? "1" : "0") + "-" +
                    (((ToggleButton) context.findViewById(R.id.routeSearchType3)).isChecked() ? "1" : "0") + "-" +
                    (((ToggleButton) context.findViewById(R.id.routeSearchType4)).isChecked() ? "1" : "0");

            //выполнить сетевой запрос

            Thread t = new Thread(new Runnable() {
                // The request runs off the main thread, where Android does not allow network
                // access.
                public void run() {

                    try {
                        // Any exception is printed, and nothing else is done on this thread.
                        httpHelper.performSearch(startPoint, endPoint, filter);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    };

    /**
     * Returns whatever the dialog reports for this map tap.
     */
    public boolean onMapClick(LatLng latLng) {
        return selectPointDialog.pointSelected(latLng);
    }

    /**
     * A marker tap counts as a map tap at the marker's position.
     */
    public boolean onMarkerClick(LatLng latLng) {
        return onMapClick(latLng);
    }

    /**
     * Takes the search response, stamps it with the current picks, shows it on the results tab and
     * closes the progress dialog.
     */
    public void updateResults(Object results) {
        searchResults = (List<JSONRouteResult>) results;
        if (searchResults != null) {
            // Each result keeps the picked points and their labels, so a saved copy still knows
            // its ends and names later.
            for (JSONRouteResult route : searchResults) {
                route.realStart = startPoint;
                route.realEnd = endPoint;
                route.realStartName = textRouteStart.getText().toString();
                route.realEndName = textRouteEnd.getText().toString();
            }
        }
        // Cleared before updateList so drawRoute frames the first result on the current picks.
        onStoredPage = false;
        updateList(searchResults, false);

        // Enabling the results tab and switching to it fires the tab listener when the tab
        // actually changes, which loads the same list again and resets the markers.
        if (searchResults != null && searchResults.size() > 0) {
            tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
            tabHost.setCurrentTab(1);
        } else {
            Toast.makeText(context, R.string.search_routes_not_found, Toast.LENGTH_SHORT).show();
        }

        // Closes the dialog opened by the search click, then forgets it.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Resets the search side for a new city: results, picks, markers and labels; the stored routes
     * and their tab are left as they are.
     */
    public void changeCity() {
        searchResults = null;
        // The picked points and their markers belong to the old city.
        startPoint = null;
        endPoint = null;
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
        onStoredPage = false;
        // Points and markers are cleared first, so the tab listener run by this switch adds no
        // markers back.
        tabHost.setCurrentTab(0);
        tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);

        // With a null list updateList draws nothing.
        updateList(null, false);

        textRouteStart.setText(R.string.click_to_select);
        textRouteEnd.setText(R.string.click_to_select);
    }

    /**
     * storedMode is true only for the stored list. When the list has items, the first one is
     * drawn at once, and the list shows it.
     */
    private void updateList(List<JSONRouteResult> routesList, boolean storedMode) {
        RoutesSearchResultsAdapter adapter = (RoutesSearchResultsAdapter) recyclerView.getAdapter();
        adapter.setItems(routesList, storedMode);
        adapter.notifyDataSetChanged();
        // -1 means no scrolled position yet, so the next settled scroll always redraws, even at
        // position 0.
        visibleIndex = -1;
        recyclerView.scrollToPosition(0);

        if (routesList != null && routesList.size() > 0) {
            drawRoute(0);
        }
    }

    /**
     * Hiding removes markers and lines and nulls the markers; showing redraws the last route
     * picked by scrolling, if any.
     */
    public void showControls(boolean visible) {
        tabHost.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!visible) {
            if (startMarker != null) {
                startMarker.remove();
                startMarker = null;
            }
            if (endMarker != null) {
                endMarker.remove();
                endMarker = null;
            }

            for (Polyline line : mapLines) {
                line.remove();
            }
            mapLines.clear();
            drawnRoute = null;
        }

        // visibleIndex is -1 from each new list until the user scrolls it, so a route drawn only
        // by updateList isn't redrawn here.
        if (visible && visibleIndex != -1 && adapter.getItems().size() > 0 && adapter.getItems().size() > visibleIndex) {
            // Markers nulled on hiding are re-created by drawRoute here.
            drawRoute(visibleIndex);
        }
    }

    /**
     * Measures the view again at its current measured size with EXACTLY specs, then lays it out
     * again in its current bounds.
     */
    private void reLayoutChildren(View view) {
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
        view.measure(measuredWidth, measuredHeight);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Reads saved routes from SharedPreferences in the background and reports whether any were
     * found.
     */
    class LoadRoutesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Enables the stored tab only when at least one route was read.
            tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A new list is assigned at once, so storedRoutes is never left null once the task
                // has started.
                storedRoutes = new ArrayList<>();
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // numberOfRoutes is the highest key number ever written; removed routes leave gaps
                // below it.
                int numberOfRoutes = sharedPref.getInt("numberOfRoutes", 0);
                if (numberOfRoutes > 0) {
                    // routes are stored under keys "route1".."routeN"
                    for (int i = 0; i <= numberOfRoutes; i++) {
                        // Keys are tried from route0 to routeN and empty ones skipped, e.g. a
                        // count of 3 with route2 removed loads route1 and route3.
                        String jsonRoute = sharedPref.getString("route" + i, "");
                        if (!"".equals(jsonRoute)) {
                            JSONRouteResult route = new Gson().fromJson(jsonRoute, JSONRouteResult.class);
                            // intId records the key number so removeRoute deletes the matching
                            // key.
                            route.intId = i;
                            storedRoutes.add(route);
                        }
                    }
                }

                // Any read or parse error returns false, leaving the stored tab disabled.
                return storedRoutes.size() > 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Called from the constructor; the task finishes later on the main thread.
     */
    private void loadStoredRoutes() {
        new LoadRoutesTask().execute();
    }

    /**
     * Deletes the saved key, then the list entry, then refreshes the adapter; the counter stays,
     * so key numbers are never reused.
     */
    private void removeRoute(final JSONRouteResult route) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously before the list changes.
        editor.remove("route" + route.intId);
        editor.commit();

        // Removes the same object the tapped card showed, captured before the confirmation dialog.
        storedRoutes.remove(route);
        RoutesSearchResultsAdapter adapter = (RoutesSearchResultsAdapter) recyclerView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends a route under the next key number and keeps its id for later removal.
     */
    private void storeRoute(final JSONRouteResult route) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int numberOfElements = sharedPref.getInt("numberOfRoutes", 0);

        SharedPreferences.Editor editor = sharedPref.edit();
        // The counter grows by one, e.g. a count of 2 makes this route "route3" and the count 3.
        numberOfElements++;
        editor.putInt("numberOfRoutes", numberOfElements);
        String jsonRoute = new Gson().toJson(route, JSONRouteResult.class);
        editor.putString("route" + numberOfElements, jsonRoute);
        editor.commit();

        // Set after serializing; on the next load intId is overwritten with the key number anyway.
        route.intId = numberOfElements;
        storedRoutes.add(route);
        tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(true);
    }

    /**
     * Gets one location fix and passes it to selectPointDialog as a map tap, asking for permission
     * or location settings first when needed.
     */
    private void handleLocation() {
        // Request code passed to requestPermissions; this method does not read it back.
        int LOCATION_PERMISSIONS_REQUEST = 568;
        // From API 23 on, location permission is granted at run time, so both fine and coarse are
        // checked and asked for together if either is missing.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                context.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_PERMISSIONS_REQUEST);
            } else {
                // A fix is requested only when location services are on and a provider is
                // available; otherwise the activity's location settings dialog is shown.
                boolean isLocationServiceEnabled = SmartLocation.with(context).location().state().locationServicesEnabled();
                boolean isAnyProviderAvailable = SmartLocation.with(context).location().state().isAnyProviderAvailable();

                if (isLocationServiceEnabled && isAnyProviderAvailable) {
                    // oneFix stops updates after the first location, so the dialog gets one point
                    // per tap.
                    SmartLocation.with(context).location()
                            .config(LocationParams.NAVIGATION)
                            .oneFix()
                            .start(new OnLocationUpdatedListener() {
                                @Override
                                public void onLocationUpdated(Location location) {
                                    selectPointDialog.pointSelected(new LatLng(location.getLatitude(), location.getLongitude()));
                                    context.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                                            context.getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups)));
                                }
                            });

                } else {
                    context.getLocationSettingDialog().show();
                }
            }
        } else {
            // Below API 23, permissions are granted at install, so only the location service state
            // is checked.
            boolean isLocationServiceEnabled = SmartLocation.with(context).location().state().locationServicesEnabled();
            boolean isAnyProviderAvailable = SmartLocation.with(context).location().state().isAnyProviderAvailable();

            if (isLocationServiceEnabled && isAnyProviderAvailable) {
                SmartLocation.with(context).location()
                        .config(LocationParams.NAVIGATION)
                        .oneFix()
                        .start(new OnLocationUpdatedListener() {
                            @Override
                            public void onLocationUpdated(Location location) {
                                selectPointDialog.pointSelected(new LatLng(location.getLatitude(), location.getLongitude()));
                                context.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                                        context.getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups)));
                            }
                        });

            } else {
                context.getLocationSettingDialog().show();
            }
        }
    }
}
