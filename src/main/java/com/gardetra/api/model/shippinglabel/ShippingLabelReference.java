/*
 * Collects named values in a Gson tree and hands them on as an org.json object, which
 * ParcelInfo.toJson writes under "reference".
 */
package com.gardetra.api.model.shippinglabel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.gardetra.api.model.Money;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reference object that contains the "token" to create the label.
 */
public class ShippingLabelReference {

    private JsonObject mReferenceValues;

    public ShippingLabelReference() {
        mReferenceValues = new JsonObject();
    }

    public void addField(String fieldName, Object value) {
        try {
            // Only a value whose class is exactly Money is nested as an object; any other value,
            // Money subclasses included, is stored as its toString text.
            if(value.getClass() == Money.class) {
                mReferenceValues.add(fieldName, ((Money)value).toGoogleJsonObject());
            } else {
                mReferenceValues.addProperty(fieldName, value.toString());
            }
        } catch (JsonParseException jpe) {
            jpe.printStackTrace();
        }
    }

    public JSONObject toJson() {
        try {
            // Converts by printing the Gson tree to text and reparsing it; a parse failure yields
            // an empty object.
            return new JSONObject(mReferenceValues.toString());
        } catch (JSONException jse) {
            return new JSONObject();
        }
    }
}
