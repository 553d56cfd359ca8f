/*
 * Wraps a Jackson JsonNode so it can travel through Android Parcels. It writes the node as one
 * JSON string and reads it back by parsing that string with the shared ObjectMapper. The CREATOR
 * is typed to JsonNode rather than to this wrapper, so unparcelling yields the bare node.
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
     * Creates JsonNode objects directly rather than JsonNodeParcelable instances. A parse failure
     * gives a null element instead of an exception.
     */
    public static final Parcelable.Creator<JsonNode> CREATOR
            = new Parcelable.Creator<JsonNode>() {
        public JsonNode createFromParcel(Parcel in) {
            JsonNode outNode = null;

            try {
                String jsonString = in.readString();
                outNode = Constants.objectMapper.readTree(jsonString);
            } catch (IOException e) {
            }

            return outNode;
        }

        public JsonNode[] newArray(int size) {
            return new JsonNode[size];
        }
    };
}
