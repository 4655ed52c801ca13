/*
 * Stand-in for Google's MapFragment, which renders through Google's app and can't be had here. It
 * shows a plain view, and its GoogleMap keeps its camera and markers for a run to read.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap();
        return new View(getActivity());
    }

    // The map once the view exists, as the real fragment gives it
    public final GoogleMap getMap() {
        return map;
    }
}
