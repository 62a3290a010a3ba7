// Stand-in for the Maps SDK's MapFragment: its view is a plain, map-coloured box that fills the
// container, and getMapAsync hands out a GoogleMap once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private static final int MAP_BACKGROUND_COLOR = 0xFFE8E4DC;

    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(MAP_BACKGROUND_COLOR);
        return view;
    }

    /**
     * Makes the map with the first view and tells the callbacks that were waiting for it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (map != null) return;
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waitingCallbacks) {
            callback.onMapReady(map);
        }
        waitingCallbacks.clear();
    }

    /**
     * Calls back at once when the map exists and this runs on the main thread, posts to the main
     * thread when it runs elsewhere, and otherwise waits for the view.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            waitingCallbacks.add(callback);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMapReady(map);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
    }
}
