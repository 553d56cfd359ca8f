/*
 * Wraps a Jackson JsonNode so it can travel through Android Parcels. It writes the node as one
 * JSON string and reads it back by parsing that string with the shared ObjectMapper.
 */
package com.evverex.hire.localguide.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class JsonNodeParcelable implements Parcelable {

    private final JsonNode jsonNode;

    public JsonNodeParcelable(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    public JsonNode getJsonNode() {
        return this.jsonNode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole tree becomes a single string. If serialisation throws, nothing is written
            // to the parcel at all.
            String jsonString = Constants.objectMapper.writeValueAsString(jsonNode);
            out.writeString(jsonString);
        } catch (Exception e) {
        }
    }

    /**
     * A parse failure gives a wrapper around a null node instead of an exception.
     */
    public static final Parcelable.Creator<JsonNodeParcelable> CREATOR
            = new Parcelable.Creator<JsonNodeParcelable>() {
        public JsonNodeParcelable createFromParcel(Parcel in) {
            JsonNode outNode = null;

            try {
                String jsonString = in.readString();
                outNode = Constants.objectMapper.readTree(jsonString);
            } catch (IOException e) {
            }

            return new JsonNodeParcelable(outNode);
        }

        public JsonNodeParcelable[] newArray(int size) {
            return new JsonNodeParcelable[size];
        }
    };
}
