/*
 * Pulls the coordinates out of a place details response and returns them as a one-element list of
 * string maps.
 */
package com.pe.fakegpsrun.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Respuesta de detalle de Google Places: un solo lugar con "lat" y "lng"
public class PlaceDetailsJSONParser {
    public List<HashMap<String, String>> parse(JSONObject jObject) throws JSONException {
        // Any missing level throws JSONException, so a response without result.geometry.location
        // yields no list at all.
        JSONObject jLocation = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
        HashMap<String, String> place = new HashMap<>();
        // Coordinates are stored as decimal strings, so readers must parse them back.
        place.put("lat", String.valueOf(jLocation.getDouble("lat")));
        place.put("lng", String.valueOf(jLocation.getDouble("lng")));
        List<HashMap<String, String>> places = new ArrayList<>();
        places.add(place);
        return places;
    }
}
