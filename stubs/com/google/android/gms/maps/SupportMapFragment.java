// Stand-in for Google Maps' SupportMapFragment: a support Fragment that shows a plain placeholder
// where the map would be drawn, and hands out its GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0xAA, 0xD3, 0xDF));
        return placeholder;
    }

    /**
     * Never null here; Google Maps may return null.
     */
    public GoogleMap getMap() {
        return map;
    }
}
