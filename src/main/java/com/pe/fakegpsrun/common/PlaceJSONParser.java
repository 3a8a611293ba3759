/*
 * Turns an autocomplete response into a list of maps, one per prediction, in response order.
 */
package com.pe.fakegpsrun.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Respuesta de autocompletado de Google Places: una lista de lugares con "description" y "reference"
public class PlaceJSONParser {
    public List<HashMap<String, String>> parse(JSONObject jObject) throws JSONException {
        List<HashMap<String, String>> places = new ArrayList<>();
        // An empty predictions array gives an empty list. A missing array, or a prediction lacking
        // either key, throws and discards the whole result.
        JSONArray jPredictions = jObject.getJSONArray("predictions");
        for (int i = 0; i < jPredictions.length(); i++) {
            JSONObject jPlace = jPredictions.getJSONObject(i);
            HashMap<String, String> place = new HashMap<>();
            place.put("description", jPlace.getString("description"));
            place.put("reference", jPlace.getString("reference"));
            places.add(place);
        }
        return places;
    }
}
