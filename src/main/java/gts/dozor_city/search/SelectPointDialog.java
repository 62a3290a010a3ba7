/*
 * Offers a reusable dialog for choosing a point by address text, by the current location or by
 * tapping the map. Text of at least three characters starts an async geocoding request limited to
 * the map's visible region and, at the same time, searches route zone names from routesList; both
 * kinds of result are shown through one AddressAdapter. Picking an entry reports either a zone or
 * a geocoding result to the listener and hides the dialog. Choosing a map or location pick sets
 * pickOnMap, and the next pointSelected call then reverse-geocodes that point and opens the dialog
 * again with the matches. The dialog is only hidden and shown, never dismissed, so one instance
 * serves every call.
 */
package gts.dozor_city.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.GeocodingApiRequest;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LocationType;

import gts.dozor_city.HashList;
import gts.dozor_city.JSONRouteZone;
import gts.dozor_city.MainActivity;
import gts.dozor_city.R;
import gts.dozor_city.Route;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectPointDialog {
    private MyItemClickListener mClickListener;
    final MainActivity context;
    final HashList<Route> routesList;
    private GeoApiContext geoApiContext;
    private ArrayList<GeocodingResult> filteredResult = new ArrayList<GeocodingResult>();
    private ArrayList<JSONRouteZone> zonesResult = new ArrayList<JSONRouteZone>();
    private Dialog dialog;
    private ListView list;
    private AddressAdapter addressAdapter;
    /**
     * Set by the map and location buttons and cleared by pointSelected, so only the first point
     * given after one of those buttons is handled.
     */
    private boolean pickOnMap = false;

    public SelectPointDialog(MainActivity context, GeoApiContext geoApiContext){
        this.context = context;
        this.geoApiContext = geoApiContext;
        this.routesList = context.routesList;
        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.point_select_dialog);
        View button = dialog.findViewById(R.id.selectOnMap);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickOnMap = true;
                dialog.hide();
            }
        });
        button = dialog.findViewById(R.id.useCurrentLocation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    // The flag is set only when a listener exists, so the point it later passes to
                    // pointSelected is reverse-geocoded.
                    pickOnMap = true;
                    mClickListener.onLocationClick();
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if( keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back hides the dialog instead of letting the default handling run, which
                    // keeps the instance ready for show().
                    dialog.hide();
                    return true;
                }
                return false;
            }
        });
        list = dialog.findViewById(R.id.addressList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mClickListener != null) {
                    // Entries of any other type are not reported, but the dialog is still hidden.
                    Object itemAtPosition = addressAdapter.getItem(i);
                    if(itemAtPosition instanceof JSONRouteZone) {
                        mClickListener.onItemClick((JSONRouteZone) itemAtPosition);
                    }
                    if(itemAtPosition instanceof GeocodingResult) {
                        mClickListener.onItemClick((GeocodingResult) itemAtPosition);
                    }
                }
                dialog.hide();
            }
        });
        EditText addressEditText = (EditText)dialog.findViewById(R.id.addressEditText);
        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both result lists are emptied on every change, so text shorter than three
                // characters ends with an empty zone list shown.
                zonesResult.clear();
                filteredResult.clear();
                GeocodingApiRequest geocode = null;
                final String query = charSequence.toString();
                if(charSequence.length() > 2) {
                    // The search is limited to the map's visible region and asks for Ukrainian
                    // results ("uk").
                    geocode = GeocodingApi.geocode(geoApiContext,
                        charSequence.toString())
                        .bounds(Helper.convert(context.map.getProjection().getVisibleRegion().latLngBounds.southwest),
                            Helper.convert(context.map.getProjection().getVisibleRegion().latLngBounds.northeast))
                        .language("uk");
                    // The geocoding callback runs off the UI thread, so adapter changes are posted
                    // with runOnUiThread. Only ROOFTOP results are kept, each reply in a list of
                    // its own, and only while its text is still the one typed.
                    geocode.setCallback(new PendingResult.Callback<GeocodingResult[]>() {
                        @Override
                        public void onResult(GeocodingResult[] result) {
                            GeocodingResult geocodingResult = result.length > 0 ? result[0] : null;
                            final ArrayList<GeocodingResult> found = new ArrayList<GeocodingResult>();
                            for(GeocodingResult res : result) {
                                if (res.geometry.locationType == LocationType.ROOFTOP) {
                                    found.add(res);
                                }
                            }
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!query.equals(addressEditText.getText().toString())) {
                                        return;
                                    }
                                    addressAdapter.setGeo(found);
                                    addressAdapter.notifyDataSetChanged();
                                    list.setAdapter(addressAdapter);
                                    list.requestLayout();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            String message = e.getLocalizedMessage();
                        }
                    });
                    // A zone matches when either of its two names contains the typed text,
                    // ignoring case; addUniqueZone also drops zones at the same point, so a stop
                    // shared by several routes appears once.
                    Iterator<Route> iterator = routesList.iterator();
                    while (iterator.hasNext()) {
                        for(JSONRouteZone zone : iterator.next().zones){
                            if(zone.name[0].toLowerCase().contains(charSequence.toString().toLowerCase()) ||
                                zone.name[1].toLowerCase().contains(charSequence.toString().toLowerCase())){
                                if(!zonesResult.contains(zone)){
                                    addUniqueZone(zone);
                                }
                            }
                        }
                    }
                }
                // Zone matches replace whatever the adapter held, while geocoding matches arrive
                // later through the callback above.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressAdapter.setZones(zonesResult);
                        addressAdapter.notifyDataSetChanged();
                        list.setAdapter(addressAdapter);
                        list.requestLayout();
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The adapter is created after the listeners are set up, but they read the field only when
        // an event fires, by which time it is set.
        addressAdapter = new AddressAdapter(context);
        list.setAdapter(addressAdapter);
    }

    /**
     * Equality is decided by point, not by the zone object, so two zones at the same point keep
     * only the first one found.
     */
    void addUniqueZone(JSONRouteZone zone){
        for (JSONRouteZone item : zonesResult){
            if(item.point.equals(zone.point)) {
                return;
            }
        }
        zonesResult.add(zone);
    }

    /**
     * Returns true when the point was taken as a pick, starting a reverse geocoding of it, and
     * false otherwise so the caller can handle the tap itself.
     */
    public boolean pointSelected(LatLng point){
        if(pickOnMap) {
            pickOnMap = false;
            com.google.maps.model.LatLng googleLatLng = new com.google.maps.model.LatLng(point.latitude, point.longitude);
            GeocodingApiRequest geocode = GeocodingApi.reverseGeocode(geoApiContext, googleLatLng)
                    .language("uk");
            geocode.setCallback(new PendingResult.Callback<GeocodingResult[]>() {
                @Override
                public void onResult(GeocodingResult[] result) {
                    GeocodingResult geocodingResult = result.length > 0 ? result[0] : null;
                    // Matches from the tapped point replace the earlier list, and the dialog is
                    // shown again only once the reply arrives.
                    filteredResult.clear();
                    for (GeocodingResult res : result) {
                        if (res.geometry.locationType == LocationType.ROOFTOP) {
                            filteredResult.add(res);
                        }
                    }
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressAdapter.setGeo(filteredResult);
                            addressAdapter.notifyDataSetChanged();
                            list.setAdapter(addressAdapter);
                            dialog.show();
                        }
                    });
                }

                @Override
                public void onFailure(Throwable e) {
                    final String message = e.getLocalizedMessage();
                    // A failed lookup is shown as an alert on the UI thread, and the dialog stays
                    // hidden.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(context).setTitle("Error")
                                    .setMessage(message)
                                    .show();
                        }
                    });

                }
            });
            return true;
        }
        return  false;
    }

    /**
     * Clears the shown list and the geocoding matches before opening, but keeps the typed text and
     * the zone matches.
     */
    public void show(){
        ListView list = dialog.findViewById(R.id.addressList);
        list.setAdapter(null);
        filteredResult.clear();
        dialog.show();
    }

    public interface MyItemClickListener {
        void onItemClick(GeocodingResult result);
        void onItemClick(JSONRouteZone zone);
        void onLocationClick();
    }

    public void setClickListener(MyItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

}
